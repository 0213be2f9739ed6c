/*
 * Each test drives MainActivity under Robolectric by clicking real views, then reads back shared
 * preferences, toasts, dialogs, and the services and activities recorded by the shadowed
 * application. reset() clears ProxyService's static flags, the consent flag and the cached
 * AppPrefs, so nothing carries over from an earlier test. open() sets up a fresh activity and
 * keeps its controller, so tests can follow a recreation or drive pause and resume. click() idles
 * the main looper after each click, so posted work such as a recreation has finished before the
 * next assertion.
 */
package app.solnorex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Configuration;
import android.graphics.Color;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;
import app.solnorex.ads.AppPrefs;
import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

/** The main screen's actions, each tried by clicking through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    Application app;
    SharedPreferences sp;
    ActivityController<MainActivity> ctl;
    MainActivity a;

    @Before
    public void reset() {
        // A chained assignment clears running, pending and starting together.
        ProxyService.running = ProxyService.pending = ProxyService.starting = false;
        MainActivity.consentRequested = false;
        // Dropping the cached instance makes the next AppPrefs lookup read this test's preferences
        // afresh.
        AppPrefs.instance = null;
        app = RuntimeEnvironment.getApplication();
        // "solnorex" is the preferences file whose contents the assertions inspect.
        sp = app.getSharedPreferences("solnorex", 0);
    }

    void open() {
        // The controller is kept because a recreation swaps the activity it holds, and tests fetch
        // the new one with ctl.get().
        ctl = Robolectric.buildActivity(MainActivity.class).setup();
        a = ctl.get();
    }

    void click(int id) {
        a.findViewById(id).performClick();
        // performClick runs the listener synchronously; the idle lets the work it posted run.
        shadowOf(Looper.getMainLooper()).idle();
    }

    void type(int id, String s) {
        ((EditText) a.findViewById(id)).setText(s);
    }

    String text(int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    boolean shown(int id) {
        return a.findViewById(id).getVisibility() == View.VISIBLE;
    }

    void toast(int res) {
        // Only the latest toast is checked, so each call must follow the click that raised it.
        assertEquals(a.getString(res), ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void themeAndLanguageAreStoredAndRecreate() {
        open();
        // On the default theme the text starts dark, with luminance under 0.5.
        assertTrue(Color.luminance(((TextView) a.findViewById(R.id.tvShareStatus)).getCurrentTextColor()) < 0.5f);
        click(R.id.btnTheme);
        // Picking item 2 of the theme dialog stores "dark".
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(2);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("dark", sp.getString("theme", null));
        // Storing the theme recreates the activity, so the controller now holds a new instance,
        // which is read again.
        assertNotSame(a, ctl.get());
        a = ctl.get();
        // Masking with 0x30 keeps the night bits of uiMode, which UI_MODE_NIGHT_YES must match.
        assertEquals(Configuration.UI_MODE_NIGHT_YES, a.getResources().getConfiguration().uiMode & 0x30);
        assertTrue("light text on the dark theme", Color.luminance(((TextView) a.findViewById(R.id.tvShareStatus)).getCurrentTextColor()) > 0.5f);

        // The language button toggles, "fa" first and then "en", and each press recreates the
        // screen.
        click(R.id.btnLang);
        assertEquals("fa", sp.getString("lang", null));
        MainActivity faScreen = ctl.get();
        assertNotSame(a, faScreen);
        a = faScreen;
        click(R.id.btnLang);
        assertEquals("en", sp.getString("lang", null));
        assertNotSame(faScreen, ctl.get());
    }

    @Test
    public void shareSwitchStartsAndStopsProxyService() {
        // With both permissions granted up front, the click starts the service at once and
        // permissionPending stays false.
        shadowOf(app).grantPermissions("android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS");
        open();
        click(R.id.btnShareCard);
        Intent started = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), started.getComponent().getClassName());
        assertFalse(a.permissionPending);

        // The switch stops the service with the STOP action, and no new start is recorded.
        click(R.id.swShare);
        Intent stopped = shadowOf(app).getNextStoppedService();
        assertEquals(ProxyService.class.getName(), stopped.getComponent().getClassName());
        assertEquals("app.solnorex.STOP", stopped.getAction());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void settingsRejectBadValuesAndSaveGoodOnes() {
        open();
        click(R.id.btnSettings);
        assertTrue(shown(R.id.share_br));
        // A snapshot taken before any save lets each rejection be shown to leave the preferences
        // as they were.
        Map<String, ?> before = new HashMap<>(sp.getAll());

        // 70000 lies above the highest TCP port, 65535.
        type(R.id.etPort, "70000");
        click(R.id.btnSave);
        toast(R.string.port_invalid);
        assertEquals(before, sp.getAll());

        type(R.id.etPort, "8282");
        click(R.id.cbAuth);
        assertTrue(shown(R.id.etUser));
        // A blank user name with a password is rejected as invalid authentication.
        type(R.id.etUser, "  ");
        type(R.id.etPass, "secret");
        click(R.id.btnSave);
        toast(R.string.auth_invalid);
        assertEquals(before, sp.getAll());

        type(R.id.etUser, "bob");
        // An ftp chain is rejected, while the socks5 chain below is accepted.
        type(R.id.etChain, "ftp://10.0.0.1:21");
        click(R.id.btnSave);
        toast(R.string.chain_invalid);
        assertEquals(before, sp.getAll());
        // None of the three rejected saves started the service.
        assertNull(shadowOf(app).getNextStartedService());

        type(R.id.etChain, "socks5://127.0.0.1:1080");
        // With the service marked as running, a good save restarts it with the RESTART action.
        ProxyService.running = true;
        click(R.id.btnSave);
        toast(R.string.saved);
        assertEquals(8282, sp.getInt("port", 0));
        assertTrue(sp.getBoolean("auth", false));
        assertEquals("bob", sp.getString("user", null));
        // The password is read back through readSecret rather than as the raw preference.
        assertEquals("secret", a.prefs.readSecret("pass"));
        assertEquals("socks5://127.0.0.1:1080", sp.getString("chain", null));
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals(ProxyService.class.getName(), restart.getComponent().getClassName());
        assertEquals("app.solnorex.RESTART", restart.getAction());
    }

    @Test
    public void pasteConnectAndModeTabs() {
        open();
        ((ClipboardManager) a.getSystemService(ClipboardManager.class))
                .setPrimaryClip(ClipData.newPlainText("l", "  not-a-link \n"));
        // The clip's surrounding spaces and newline are trimmed before it fills the link field.
        click(R.id.btnPaste);
        assertEquals("not-a-link", text(R.id.etLink));

        // A string that is not a link is refused with a toast; it stores no tunnel_link and starts
        // no service.
        click(R.id.btnConnect);
        toast(R.string.tun_invalid_link);
        assertFalse(sp.contains("tunnel_link"));
        assertNull(shadowOf(app).getNextStartedService());

        // Each mode tab shows its own box and hides the one before it.
        click(R.id.btnModeApp);
        assertTrue(shown(R.id.appBox));
        assertFalse(shown(R.id.link_box));
        click(R.id.btnModeFile);
        assertTrue(shown(R.id.btnPickFile));
        assertFalse(shown(R.id.appBox));
        click(R.id.btnModeLink);
        assertTrue(shown(R.id.link_box));
        assertFalse(shown(R.id.btnPickFile));
    }

    void install(String pkg, String label) {
        RunApp.install(app.getPackageManager(), pkg, label);
    }

    List<String> appList() {
        // Returns the row labels in their on-screen order.
        LinearLayout list = a.findViewById(R.id.appList);
        List<String> names = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) names.add(((TextView) list.getChildAt(i)).getText().toString());
        return names;
    }

    @Test
    public void vpnAppListPutsVpnAppsFirstAndLaunches() throws Exception {
        install("com.a.notes", "Alpha Notes");
        install("org.b.shield", "Shield VPN");
        install("net.c.tool", "Clash Tool");
        open();
        click(R.id.btnModeApp);
        // Of the three apps, the default list shows only two, and the all-apps list puts Alpha
        // Notes after them even though it sorts first by name.
        assertEquals(List.of("Clash Tool", "Shield VPN"), appList());
        click(R.id.btnAllApps);
        assertEquals(List.of("Clash Tool", "Shield VPN", "Alpha Notes"), appList());

        ((LinearLayout) a.findViewById(R.id.appList)).getChildAt(1).performClick();
        // Clicking the second row launches that app's own package.
        Intent launch = shadowOf(a).getNextStartedActivity();
        assertEquals("org.b.shield", launch.getComponent().getPackageName());
    }

    /**
     * The timeout bounds the real socket waits below.
     */
    @Test(timeout = 20000)
    public void hostScanFindsSharingPhone() throws Exception {
        // The server listens on loopback at a free port and answers one connection.
        try (ServerSocket phone = new ServerSocket(0, 5, InetAddress.getByName("127.0.0.1"))) {
            Thread t = new Thread(() -> {
                try (Socket s = phone.accept()) {
                    BufferedReader r = new BufferedReader(new InputStreamReader(s.getInputStream()));
                    // The request is read up to its blank line before the reply is written, so the
                    // whole request is consumed.
                    for (String l; (l = r.readLine()) != null && !l.isEmpty(); ) { }
                    // The reply is a 200 carrying an X-SolnoRex header; the scan then records this
                    // host as pendingJoin.
                    s.getOutputStream().write("HTTP/1.1 200 OK\r\nX-SolnoRex: auth\r\n\r\n".getBytes());
                } catch (Exception ignored) { }
            });
            // As a daemon, a thread still blocked in accept cannot keep the JVM alive.
            t.setDaemon(true);
            t.start();
            // commit() writes synchronously, so the host and port are stored before open() starts
            // the scan.
            sp.edit().putString("join_host", "127.0.0.1").putInt("join_port", phone.getLocalPort()).commit();
            open();
            long end = System.currentTimeMillis() + 10000;
            while (a.pendingJoin == null && System.currentTimeMillis() < end) Thread.sleep(20);
            // The scan runs off the main thread, so the loop above polls in 20 ms sleeps for up to
            // 10 s.
            assertNotNull(a.pendingJoin);
            assertEquals("127.0.0.1", a.pendingJoin.host);
            assertEquals(phone.getLocalPort(), a.pendingJoin.port);
            assertTrue(a.pendingJoin.enabled);
            // The status text shows only after the main looper's clock has moved on, here by 1 100
            // ms.
            shadowOf(Looper.getMainLooper()).idleFor(java.time.Duration.ofMillis(1100));
            assertEquals(a.getString(R.string.join_found, "127.0.0.1:" + phone.getLocalPort()), text(R.id.tvJoinStatus));

            // The phone stops sharing: the next resume scans again and forgets it.
            phone.close();
            // With the server closed, the scan run on resume cannot connect.
            ctl.pause().resume();
            while (a.hostScanRunning) Thread.sleep(20);
            // Once hostScanRunning has cleared, the failed scan has dropped the pending join.
            assertNull(a.pendingJoin);
        }
    }

    @Test
    public void guideAndQrScreensOpen() {
        open();
        click(R.id.btnGuide);
        Intent guide = shadowOf(a).getNextStartedActivity();
        assertEquals(GuideActivity.class.getName(), guide.getComponent().getClassName());
        // The recorded intent is not started by Robolectric, so it is passed to a new controller
        // by hand.
        GuideActivity g = Robolectric.buildActivity(GuideActivity.class, guide).setup().get();
        g.findViewById(R.id.back).performClick();
        assertTrue(g.isFinishing());

        click(R.id.btnQr);
        assertEquals(QrActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
    }
}

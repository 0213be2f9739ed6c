/*
 * Drives MainActivity's share switch into ProxyService's p2p mode, reusing ShareTest's setup and
 * teardown through a held instance. It checks that the group gets a generated SSID and passphrase,
 * and that proxied and own-page requests work at the owner address. The QR must carry the same
 * credentials. A reset must bring the group back under new ones, and destroying the service must
 * leave no group.
 */
package app.solnorex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Looper;
import java.io.IOException;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

/**
 * Sharing over Wi-Fi Direct, the only mode with no hotspot or USB address: surefire's wifi-direct
 * execution runs it inside stubs/netns/phone's p2p variant (p2p-wlan0-0 at 192.168.49.1), with
 * ShareTest's fake upstream.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WifiDirectShareTest {
    /**
     * Owner address the service must report as its sharing address and that requests are sent to.
     */
    static final String GO = "192.168.49.1";
    final ShareTest share = new ShareTest();

    @Before
    public void setUp() throws IOException {
        share.setUp();
    }

    @After
    public void tearDown() throws IOException {
        share.tearDown();
    }

    /**
     * requestGroupInfo answers through its listener on the main looper, so the looper is idled
     * before reading. The result is null when no group exists.
     */
    WifiP2pGroup group(WifiP2pManager.Channel channel) {
        WifiP2pGroup[] answer = new WifiP2pGroup[1];
        share.app.getSystemService(WifiP2pManager.class).requestGroupInfo(channel, g -> answer[0] = g);
        shadowOf(Looper.getMainLooper()).idle();
        return answer[0];
    }

    @Test
    public void groupUnderItsOwnNameSharesShowsItsWifiQrAndResets() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.swShare.setChecked(true);
        ServiceController<ProxyService> c = share.start(shadowOf(share.app).getNextStartedService());
        ShareTest.idleUntil(() -> ProxyService.running);
        assertEquals("p2p", c.get().getMode());
        assertEquals(GO, c.get().sharingAddress);
        String ssid = share.prefs.prefs.getString("p2p_ssid", null);
        String pass = share.prefs.getP2pPass();
        // The SSID is "DIRECT-" plus six characters from a-z and 2-9; the passphrase has 26
        // characters.
        assertTrue(ssid, ssid.matches("DIRECT-[a-z2-9]{6}") && pass.length() == 26);

        String page = ShareTest.ask(GO, ShareTest.PORT, "GET http://example.test/p HTTP/1.1\r\n\r\n");
        assertTrue(page, page.endsWith("upstream saw GET /p HTTP/1.1"));
        // With the page token the proxy serves its own page, which shows both credentials in bold.
        String own = ShareTest.ask(GO, ShareTest.PORT, "GET /?t=" + ProxyService.pageToken + " HTTP/1.1\r\n\r\n");
        assertTrue(own, own.contains("<b>" + ssid + "</b>") && own.contains("<b>" + pass + "</b>"));

        main.findViewById(R.id.btnQr).performClick();
        QrActivity qr = Robolectric.buildActivity(QrActivity.class, shadowOf(main).getNextStartedActivity()).setup().get();
        assertEquals("WIFI:T:WPA;S:" + ssid + ";P:" + pass + ";;", QrActivityTest.decode(qr, R.id.qr_wifi));

        // Reset: new credentials, and the group comes back under them.
        qr.findViewById(R.id.btnCopyPassword).performClick();
        // Confirms the reset dialog. The restart command it queues goes to the same controller as
        // startId 2.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        c.withIntent(shadowOf(share.app).getNextStartedService()).startCommand(0, 2);
        ShareTest.idleUntil(() -> ProxyService.running);
        String ssid2 = share.prefs.prefs.getString("p2p_ssid", null);
        assertNotEquals(ssid, ssid2);
        WifiP2pManager.Channel channel = c.get().getChannel();
        WifiP2pGroup again = group(channel);
        assertEquals(ssid2, again.getNetworkName());
        assertEquals(share.prefs.getP2pPass(), again.getPassphrase());

        c.destroy();
        // Destroying the service removes the group, so the info query answers null.
        assertNull(group(channel));
    }
}

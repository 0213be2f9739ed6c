/*
 * Tests ProxyService end to end over real sockets. setUp starts a fake HTTP upstream on a loopback
 * port chosen by the OS, stores it as the app's "chain" setting, and fixes the listen port to
 * PORT. Each test starts the service through a ServiceController and pumps the main looper with
 * idleUntil until the static running or pending flag flips. It then talks to the proxy with ask
 * and checks both the replies and the request lines the upstream recorded in seen. tearDown
 * destroys every controller built and resets the service's static flags, so each test begins with
 * the service stopped.
 */
package app.solnorex;

import static java.nio.charset.StandardCharsets.ISO_8859_1;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.NetworkInfo;
import android.os.Looper;
import app.solnorex.ads.AppPrefs;
import app.solnorex.ads.LinkCodec;
import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/**
 * Sharing the connection: ProxyService as the app starts it, on ap0 (192.168.43.1, the hotspot
 * stand-in), chained to a fake HTTP upstream proxy on loopback.
 */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
    /**
     * The address the tests connect to and expect the service to report as its sharingAddress.
     */
    static final String AP = "192.168.43.1";
    static final int PORT = 28381;

    Application app;
    AppPrefs prefs;
    ServerSocket upstream;
    /** The first line of every request head the upstream got, in order. */
    final List<String> seen = new CopyOnWriteArrayList<>();
    /**
     * Every controller built by start(), so tearDown can destroy them even when an assertion fails
     * partway through.
     */
    final List<ServiceController<ProxyService>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        app = RuntimeEnvironment.getApplication();
        shadowOf(app).grantPermissions("android.permission.NEARBY_WIFI_DEVICES", "android.permission.POST_NOTIFICATIONS");
        upstream = new ServerSocket(0, 50, InetAddress.getByName("127.0.0.1"));
        Thread t = new Thread(this::serveUpstream, "fake-upstream");
        t.setDaemon(true);
        t.start();
        AppPrefs.instance = null;
        prefs = AppPrefs.cache.instance(app); // its migration drops "chain" once, so written after
        // commit() writes synchronously, so the service sees these values when it starts.
        prefs.prefs.edit().putString("chain", "http://127.0.0.1:" + upstream.getLocalPort()).putInt("port", PORT).commit();
    }

    @After
    public void tearDown() throws IOException {
        for (ServiceController<ProxyService> c : services) c.destroy();
        // The flags are static and outlive a test in the same JVM. Without this reset, a stale
        // true would let idleUntil(() -> running) pass at once.
        ProxyService.running = ProxyService.pending = ProxyService.starting = false;
        ProxyService.errorMessage = null;
        // Closing the socket makes accept() throw, which ends the serveUpstream loop.
        upstream.close();
    }

    // Answers CONNECT with 200 and then the tunneled request, or a plain request, with a page
    // naming the request line it got.
    void serveUpstream() {
        // Handles each connection on its own thread. ISO_8859_1 maps each char to one byte, so
        // body.length() is the byte count; for example, "upstream saw GET /p HTTP/1.1" has 28
        // chars and gives Content-Length 28.
        try {
            while (true) {
                Socket s = upstream.accept();
                new Thread(() -> {
                    try (Socket c = s) {
                        c.setSoTimeout(10000);
                        BufferedReader in = new BufferedReader(new InputStreamReader(c.getInputStream(), ISO_8859_1));
                        OutputStream out = c.getOutputStream();
                        String line = head(in);
                        // After the 200 reply to a CONNECT, the tunneled request head arrives on
                        // the same socket, so seen records both lines.
                        if (line.startsWith("CONNECT ")) {
                            out.write("HTTP/1.1 200 OK\r\n\r\n".getBytes(ISO_8859_1));
                            line = head(in);
                        }
                        String body = "upstream saw " + line;
                        out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + body.length() + "\r\nConnection: close\r\n\r\n" + body)
                                .getBytes(ISO_8859_1));
                    } catch (IOException ignored) {
                    }
                }).start();
            }
        } catch (IOException closed) {
        }
    }

    String head(BufferedReader in) throws IOException {
        // String.valueOf turns a null from a closed stream into "null" so that callers never see a
        // null. The loop then skips header lines up to the blank line or the end of input.
        String first = String.valueOf(in.readLine());
        seen.add(first);
        for (String l = first; l != null && !l.isEmpty(); l = in.readLine()) { }
        return first;
    }

    /** Sends request to the proxy on AP:port and reads the answer to its end. */
    static String ask(int port, String request) throws IOException {
        return ask(AP, port, request);
    }

    static String ask(String host, int port, String request) throws IOException {
        // readAllBytes returns only when the proxy closes the connection. The 3 s connect and 10 s
        // read timeouts make a stuck proxy fail the test instead of hanging it.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(host, port), 3000);
            s.setSoTimeout(10000);
            s.getOutputStream().write(request.getBytes(ISO_8859_1));
            return new String(s.getInputStream().readAllBytes(), ISO_8859_1);
        }
    }

    static boolean listening(int port) {
        // True only if a TCP connect to AP:port succeeds within 1 s.
        try (Socket s = new Socket()) {
            s.connect(new InetSocketAddress(AP, port), 1000);
            return true;
        } catch (IOException e) {
            return false;
        }
    }

    ServiceController<ProxyService> start(Intent intent) {
        ServiceController<ProxyService> c = Robolectric.buildService(ProxyService.class, intent).create().startCommand(0, 1);
        services.add(c);
        return c;
    }

    /** Runs the main looper (ProxyListenerTask posts from a worker thread) until done, at most 20 s. */
    static void idleUntil(BooleanSupplier done) throws InterruptedException {
        // Each pass runs 500 ms of looper time, then sleeps 20 ms of real time for the worker
        // thread. The final assert fails after 20 s of wall time if done is still false.
        for (long end = System.currentTimeMillis() + 20000; !done.getAsBoolean() && System.currentTimeMillis() < end; ) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            Thread.sleep(20);
        }
        assertTrue(done.getAsBoolean());
    }

    static String basic(String credentials) {
        return "Proxy-Authorization: Basic " + Base64.getEncoder().encodeToString(credentials.getBytes(ISO_8859_1)) + "\r\n";
    }

    @Test
    public void switchOnSharesThroughUpstreamAndOffFreesPort() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        main.swShare.setChecked(true);
        // The switch makes the app queue a startService intent; the test takes that intent and
        // starts the service with it itself.
        ServiceController<ProxyService> c = start(shadowOf(app).getNextStartedService());
        idleUntil(() -> ProxyService.running);
        assertEquals(AP, c.get().sharingAddress);

        String page = ask(PORT, "GET http://example.test/p HTTP/1.1\r\nHost: example.test\r\nProxy-Connection: keep-alive\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200 ") && page.endsWith("upstream saw GET /p HTTP/1.1"));
        String tunnel = ask(PORT, "CONNECT example.test:443 HTTP/1.1\r\nHost: example.test:443\r\n\r\n"
                + "GET /t HTTP/1.1\r\nHost: example.test\r\n\r\n");
        assertTrue(tunnel, tunnel.startsWith("HTTP/1.1 200 ") && tunnel.endsWith("upstream saw GET /t HTTP/1.1"));
        // The plain GET must reach the upstream as a CONNECT to port 80 followed by an origin-form
        // "GET /p", so both kinds of request go through a tunnel.
        assertEquals(List.of("CONNECT example.test:80 HTTP/1.1", "GET /p HTTP/1.1",
                "CONNECT example.test:443 HTTP/1.1", "GET /t HTTP/1.1"), seen);
        String own = ask(PORT, "GET / HTTP/1.1\r\nHost: " + AP + "\r\n\r\n");
        // A request addressed to the proxy's own host gets a status page, not a forward, marked
        // "open" and showing AP:PORT.
        assertTrue(own, own.startsWith("HTTP/1.1 200 ") && own.contains("\r\nX-SolnoRex: open\r\n") && own.contains(AP + ":" + PORT));

        main.swShare.setChecked(false);
        // Switching off only queues a stop with this action, so the test destroys the controller
        // itself before checking that the port is free.
        assertEquals("app.solnorex.STOP", shadowOf(app).getNextStoppedService().getAction());
        c.destroy();
        assertFalse(ProxyService.running);
        assertFalse(listening(PORT));
    }

    @Test
    public void authAndPageToken() throws Exception {
        // The password is stored through LinkCodec.encrypt and contains a colon. "u7:pw9" is
        // refused and "u7:pw9:x" is accepted, so only the first colon separates the user from the
        // password.
        prefs.prefs.edit().putBoolean("auth", true).putString("user", "u7").putString("pass", LinkCodec.encrypt("pw9:x")).commit();
        start(new Intent(app, ProxyService.class));
        idleUntil(() -> ProxyService.running);
        String connect = "CONNECT example.test:443 HTTP/1.1\r\n";
        String none = ask(PORT, connect + "\r\n");
        assertTrue(none, none.startsWith("HTTP/1.1 407 ") && none.contains("\r\nProxy-Authenticate: Basic"));
        assertTrue(ask(PORT, connect + basic("u7:pw9") + "\r\n").startsWith("HTTP/1.1 407 "));
        String ok = ask(PORT, connect + basic("u7:pw9:x") + "\r\nGET /t HTTP/1.1\r\n\r\n");
        assertTrue(ok, ok.startsWith("HTTP/1.1 200 ") && ok.endsWith("upstream saw GET /t HTTP/1.1"));

        // The page needs no credentials; the secrets need the token of this start.
        String page = ask(PORT, "GET / HTTP/1.1\r\n\r\n");
        assertTrue(page, page.startsWith("HTTP/1.1 200 ") && page.contains("\r\nX-SolnoRex: auth\r\n"));
        String token = ProxyService.pageToken;
        // An empty token, an unrelated token, one a character short and one a character long must
        // all withhold the password, so only an exact match reveals it.
        for (String t : new String[] {"", "x", token.substring(1), token + "x"}) {
            assertFalse(t, ask(PORT, "GET /?t=" + t + " HTTP/1.1\r\n\r\n").contains("pw9:x"));
        }
        // The a=1 before t checks that the token is still found among other query parameters.
        String secrets = ask(PORT, "GET /?a=1&t=" + token + " HTTP/1.1\r\n\r\n");
        assertTrue(secrets, secrets.contains("<b>u7</b>") && secrets.contains("<b>pw9:x</b>") && secrets.contains("<h2>Clients"));
    }

    @Test
    public void refusesNonPublicTargetsBeforeTheUpstream() throws Exception {
        start(new Intent(app, ProxyService.class));
        idleUntil(() -> ProxyService.running);
        // Loopback, private, IPv6 loopback and unique-local, the IPv4-mapped sharing address, the
        // unspecified address, the name localhost, link-local and multicast must each get a 403.
        // An empty seen shows none of them reached the upstream.
        for (String target : new String[] {"CONNECT 10.1.2.3:443", "CONNECT 127.0.0.1:" + upstream.getLocalPort(),
                "CONNECT [::1]:443", "CONNECT [fd00::1]:443", "CONNECT [::ffff:192.168.43.1]:" + PORT,
                "CONNECT 0.0.0.0:80", "CONNECT localhost:22", "GET http://169.254.169.254/x", "GET http://224.0.0.1:80/"}) {
            String answer = ask(PORT, target + " HTTP/1.1\r\n\r\n");
            assertTrue(target + ": " + answer, answer.startsWith("HTTP/1.1 403 "));
        }
        assertEquals(List.of(), seen);
    }

    @Test
    public void saveValidatesAndRestartsRunningProxyOnNewPort() throws Exception {
        ServiceController<ProxyService> c = start(new Intent(app, ProxyService.class));
        idleUntil(() -> ProxyService.running);
        String token = ProxyService.pageToken;
        MainActivity main = Robolectric.buildActivity(MainActivity.class).create().get();
        String chain = main.etChain.getText().toString();
        // port, auth, user, pass, chain, the refusal shown
        Object[][] bad = {
            {"0", false, "", "", chain, R.string.port_invalid},
            {"65536", false, "", "", chain, R.string.port_invalid},
            {"x", false, "", "", chain, R.string.port_invalid},
            {"28382", true, "a:b", "p", chain, R.string.auth_invalid},
            {"28382", true, " ", "p", chain, R.string.auth_invalid},
            {"28382", true, "u", "", chain, R.string.auth_invalid},
            {"28382", false, "", "", "ftp://127.0.0.1:1", R.string.chain_invalid},
            {"28382", false, "", "", "127.0.0.1:0", R.string.chain_invalid},
        };
        // After each refusal the toast names the reason, the stored port and auth stay unchanged,
        // and no restart is queued.
        for (Object[] b : bad) {
            save(main, b);
            assertEquals(b[0] + " " + b[2] + " " + b[4], app.getString((Integer) b[5]), ShadowToast.getTextOfLatestToast());
            assertEquals(PORT, prefs.prefs.getInt("port", 0));
            assertFalse(prefs.prefs.getBoolean("auth", false));
            assertNull(shadowOf(app).getNextStartedService());
        }

        // A valid save queues a RESTART for the running service. Delivering it to the same
        // controller with start id 2 must move the listener to 28382, free PORT and issue a new
        // pageToken.
        save(main, new Object[] {"28382", false, "", "", chain});
        assertEquals(app.getString(R.string.saved), ShadowToast.getTextOfLatestToast());
        Intent restart = shadowOf(app).getNextStartedService();
        assertEquals("app.solnorex.RESTART", restart.getAction());
        c.withIntent(restart).startCommand(0, 2);
        idleUntil(() -> ProxyService.running);
        assertTrue(listening(28382));
        assertFalse(listening(PORT));
        assertNotEquals(token, ProxyService.pageToken);

        c.destroy();
        // With the service destroyed, a valid save must not start it.
        save(main, new Object[] {"28383", false, "", "", chain});
        assertNull(shadowOf(app).getNextStartedService());
    }

    static void save(MainActivity main, Object[] fields) {
        // The fields are read in the order port, auth, user, pass, chain. Any sixth entry, such as
        // the expected refusal, is ignored.
        main.etPort.setText((String) fields[0]);
        main.cbAuth.setChecked((Boolean) fields[1]);
        main.etUser.setText((String) fields[2]);
        main.etPass.setText((String) fields[3]);
        main.etChain.setText((String) fields[4]);
        main.findViewById(R.id.btnSave).performClick();
    }

    @Test
    public void staysPendingWithItsReasonWithoutASharingAddress() throws Exception {
        // ap0 described as a Wi-Fi station with internet: no longer a sharing address.
        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Describing ap0 as a connected Wi-Fi network with internet capability must keep the
        // service pending and not listening. Notification 1 then explains why with the parent_usb
        // text.
        Network wifi = ShadowNetwork.newInstance(7);
        shadowOf(cm).addNetwork(wifi, ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET);
        shadowOf(cm).setNetworkCapabilities(wifi, caps);
        LinkProperties link = new LinkProperties();
        link.setInterfaceName("ap0");
        shadowOf(cm).setLinkProperties(wifi, link);

        ServiceController<ProxyService> c = start(new Intent(app, ProxyService.class));
        idleUntil(() -> ProxyService.pending);
        assertFalse(ProxyService.running);
        assertFalse(listening(PORT));
        Notification n = shadowOf(app.getSystemService(NotificationManager.class)).getNotification(1);
        assertEquals(app.getString(R.string.parent_usb), n.extras.getCharSequence(Notification.EXTRA_TEXT).toString());
    }
}

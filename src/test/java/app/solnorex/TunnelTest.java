/*
 * Exercises TunnelService end to end under Robolectric. Tests start it from MainActivity clicks,
 * from join intents or from a stored link, then wait on its static state (tunnelActive,
 * activeLabel, lastError, lastConnectionResult) and its notification. Before each test a loopback
 * server on port 18181 starts. It answers CONNECT tunnels and plain GETs, so the Xray inbound, the
 * phone proxy and the connectivity check all reach something real. Every service controller and
 * server a test opens is recorded in a list, and tearDown destroys and closes them so the fixed
 * ports are free for the next test.
 */
package app.solnorex;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Intent;
import android.net.LinkAddress;
import android.net.LinkProperties;
import android.net.Network;
import android.net.NetworkCapabilities;
import android.net.Uri;
import android.os.Looper;
import android.os.ParcelFileDescriptor;
import app.solnorex.ads.*;
import hev.htproxy.TProxyService;
import java.io.*;
import java.net.*;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;
import javax.net.SocketFactory;
import libXray.LibXray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowConnectivityManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowNetworkCapabilities;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowVpnService;

@RunWith(RobolectricTestRunner.class)
public class TunnelTest {
    static final String WG = "[Interface]\nPrivateKey = cHJpdmF0ZQ==\nAddress = 10.7.0.2/32\n"
            + "[Peer]\nPublicKey = cHVibGlj\nEndpoint = 127.0.0.1:51820\n";
    /**
     * Body sent for every plain request; the join test reads its query field back as the cached
     * public IP.
     */
    static final String PAGE = "{\"query\":\"10.9.8.7\",\"countryCode\":\"nl\"}";
    final Application app = RuntimeEnvironment.getApplication();
    /**
     * Servers opened by a test, closed in tearDown after the services are destroyed.
     */
    final List<Closeable> servers = new ArrayList<>();
    /**
     * Controllers from start and service, kept so tearDown can destroy them and the stop test can
     * send a second command to the first one.
     */
    final List<ServiceController<TunnelService>> services = new ArrayList<>();

    @Before
    public void setUp() throws IOException {
        // With a null prepare result the VPN permission counts as granted, so no consent activity
        // is started.
        ShadowVpnService.setPrepareResult(null);
        // Drops any AppPrefs instance left by an earlier test.
        AppPrefs.instance = null;
        // Xray's HTTP inbound (the Xray stand-in proxies nothing) and, for any proxy, the internet.
        web("127.0.0.1");
    }

    @After
    public void tearDown() throws IOException {
        for (ServiceController<TunnelService> s : services) s.destroy();
        for (Closeable c : servers) c.close();
    }

    /** Answers CONNECT with 200 (and DNS over TCP behind any port but 80) and any request with PAGE. */
    void web(String host) throws IOException {
        ServerSocket ss = new ServerSocket(18181, 50, InetAddress.getByName(host));
        servers.add(ss);
        daemon(() -> {
            // When tearDown closes the socket, accept throws, the exception is swallowed and
            // isClosed ends the loop.
            while (!ss.isClosed()) {
                try {
                    Socket s = ss.accept();
                    // Each connection gets its own daemon thread, so an open tunnel never blocks
                    // the next accept.
                    daemon(() -> talk(s));
                } catch (IOException e) { }
            }
        });
    }

    /**
     * Reads a request line and skips its headers. A non-CONNECT request gets PAGE, then the socket
     * closes. A CONNECT to a target containing ":80 " gets 200, and the loop reads the tunnelled
     * HTTP request, which also gets PAGE. Any other CONNECT gets 200, then one DNS-over-TCP
     * exchange: a query 'q' of length 1 is answered with 0, 2, 'A', 'q'.
     */
    static void talk(Socket s) {
        try (s) {
            InputStream in = s.getInputStream();
            OutputStream out = s.getOutputStream();
            // line returns "" both for a blank line and at end of stream, so a client that closes
            // early also ends the loop.
            for (String req; !(req = line(in)).isEmpty(); ) {
                while (!line(in).isEmpty()) { }
                if (!req.startsWith("CONNECT")) {
                    out.write(("HTTP/1.1 200 OK\r\nContent-Length: " + PAGE.length() + "\r\n\r\n" + PAGE).getBytes());
                    return;
                }
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes());
                if (!req.contains(":80 ")) {
                    // Reads the two-byte big-endian length prefix, then exactly that many query
                    // bytes.
                    byte[] q = in.readNBytes((in.read() << 8) | in.read());
                    out.write(new byte[]{0, (byte) (q.length + 1), 'A'});
                    out.write(q);
                    // Holds the connection open until the client sends another byte or closes.
                    in.read();
                    return;
                }
            }
        } catch (IOException e) { }
    }

    /**
     * Stops at LF or end of stream and drops every CR, so "GET / HTTP/1.1\r\n" yields "GET /
     * HTTP/1.1".
     */
    static String line(InputStream in) throws IOException {
        StringBuilder b = new StringBuilder();
        for (int c; (c = in.read()) >= 0 && c != '\n'; ) if (c != '\r') b.append((char) c);
        return b.toString();
    }

    /**
     * Daemon threads let the JVM exit even while accept or read is still blocked.
     */
    static void daemon(Runnable r) {
        Thread t = new Thread(r);
        t.setDaemon(true);
        t.start();
    }

    /**
     * Polls up to 1000 times with 10 ms sleeps, about 10 s. Each round idles the main looper so
     * that posted service callbacks run. If the condition is still false, the final assert fails.
     */
    static void await(BooleanSupplier c) throws InterruptedException {
        for (int i = 0; i < 1000 && !c.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(c.getAsBoolean());
    }

    /**
     * Creates the service, then delivers the intent with flags 0 and startId 1.
     */
    TunnelService start(Intent i) {
        ServiceController<TunnelService> s = Robolectric.buildService(TunnelService.class, i).create();
        services.add(s);
        return s.startCommand(0, 1).get();
    }

    TunnelService startNext() {
        // Starts the service with the next intent the app queued through startService.
        return start(shadowOf(app).getNextStartedService());
    }

    Intent join(String host, int port, String user, String pass) {
        return new Intent(app, TunnelService.class).setAction("app.solnorex.TUNNEL_JOIN")
                .putExtra("host", host).putExtra("port", port).putExtra("user", user).putExtra("pass", pass);
    }

    /**
     * Notification id 2 must carry the running text formatted with the same label.
     */
    static void assertRunning(TunnelService s, String label) throws InterruptedException {
        await(() -> TunnelService.tunnelActive);
        assertEquals(label, TunnelService.activeLabel);
        Notification n = shadowOf((NotificationManager) s.getSystemService("notification")).getNotification(2);
        assertEquals(s.getString(R.string.status_running, label), n.extras.getString(Notification.EXTRA_TEXT));
    }

    @Test
    public void pastedWireGuardConfigRunsAndStopTearsItDown() throws Exception {
        // The paste button fills the link from the clipboard, and Connect queues the service
        // start.
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        ((ClipboardManager) a.getSystemService("clipboard")).setPrimaryClip(ClipData.newPlainText("l", WG));
        a.findViewById(R.id.btnPaste).performClick();
        a.findViewById(R.id.btnConnect).performClick();
        TunnelService s = startNext();
        assertRunning(s, "127.0.0.1");
        assertTrue(LibXray.running && TProxyService.TProxyIsRunning());
        // Kept to check, after stopping, that the VPN descriptor was closed.
        ParcelFileDescriptor tun = s.getVpnInterface();

        // A second Connect click while running queues a stop intent. It goes to the existing
        // controller as startId 2, not to a new service.
        a.findViewById(R.id.btnConnect).performClick();
        services.get(0).withIntent(shadowOf(app).getNextStartedService()).startCommand(0, 2);
        await(() -> !LibXray.running);
        assertFalse(TunnelService.tunnelActive || TProxyService.TProxyIsRunning());
        assertFalse(tun.getFileDescriptor().valid());
        assertNull(s.getVpnInterface());
        // After stopping, no check or notification task may remain posted.
        assertFalse(s.getMainHandler().hasCallbacks(s.getCheckTask()) || s.getMainHandler().hasCallbacks(s.getNotificationTask()));
        assertTrue(shadowOf(s.getConnectivityManager()).getNetworkCallbacks().isEmpty());
        assertTrue(shadowOf(s).isStoppedBySelf());

        // Stopped with a stored link: Reconnect brings it back up from that link.
        a.updateUi();
        assertTrue(a.findViewById(R.id.btnRetry).isShown());
        a.findViewById(R.id.btnRetry).performClick();
        assertRunning(startNext(), "127.0.0.1");
    }

    @Test
    public void vlessLinkPickedFromFileRunsAndChecks() throws Exception {
        // The link file lives in the app's files directory and is handed back as a file Uri
        // through the picker result.
        File f = new File(app.getFilesDir(), "link.txt");
        Files.write(f.toPath(), "vless://0f1e2d3c-0000-4000-8000-000000000001@127.0.0.1:443?security=tls#Home\n".getBytes());
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.findViewById(R.id.btnPickFile).performClick();
        // Answers the picker activity MainActivity launched, as if the user chose the file.
        shadowOf(a).receiveResult(shadowOf(a).getNextStartedActivity(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(f)));
        // The expected label "Home" is the link's fragment.
        assertRunning(startNext(), "Home");
        // The check must succeed and leave a measured ping.
        await(() -> TunnelService.lastConnectionResult == Boolean.TRUE);
        assertNotNull(LinkCodec.cachedPingMs);
    }

    @Test
    public void unreadableLinkAndWrongAddressToast() {
        MainActivity a = Robolectric.buildActivity(MainActivity.class).setup().get();
        a.etLink.setText("not a link");
        a.findViewById(R.id.btnConnect).performClick();
        assertEquals(a.getString(R.string.tun_invalid_link), ShadowToast.getTextOfLatestToast());
        // Only the join host is set here; the address is rejected with a toast before any service
        // starts.
        a.etJoinHost.setText("192.168.43.1");
        a.findViewById(R.id.btnJoin).performClick();
        assertEquals(a.getString(R.string.p2p_invalid), ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(app).getNextStartedService());
    }

    @Test
    public void joinRelaysSocksThroughThePhonesProxyAndChecks() throws Exception {
        // Phone-side proxy on 28181 requiring user u and password p. Its endpoint supplier points
        // at the loopback server on 18181.
        ProxyServer phone = new ProxyServer(28181, "u", "p", new HostResolver(0, null), Socket::new, "192.168.43.1",
                () -> new ProxyEndpoint(new InetSocketAddress("127.0.0.1", 18181), false), () -> null);
        phone.start();
        servers.add(phone::stop);
        // A join's label is the app name followed by the phone's host.
        assertRunning(start(join("192.168.43.1", 28181, "u", "p")), "SolnoRex · 192.168.43.1");
        try (Socket c = new Socket("127.0.0.1", 10810)) {
            c.setSoTimeout(10000);
            // The SOCKS5 greeting (version 5, one method, no auth) is followed without waiting by
            // CONNECT (command 1, address type 3) to the 11-byte name example.org, port 0,80. The
            // HTTP request follows straight after.
            c.getOutputStream().write(new byte[]{5, 1, 0, 5, 1, 0, 3, 11, 'e', 'x', 'a', 'm', 'p', 'l', 'e', '.', 'o', 'r', 'g', 0, 80});
            c.getOutputStream().write("GET / HTTP/1.1\r\nHost: example.org\r\n\r\n".getBytes());
            // Reads until the far side closes, which the loopback server does after sending PAGE.
            byte[] r = c.getInputStream().readAllBytes();
            // Both replies arrive in order: 5,0 accepts no auth, and the next 5,0 reports CONNECT
            // success.
            assertArrayEquals(new byte[]{5, 0, 5, 0}, Arrays.copyOf(r, 4));
            // PAGE shows the request crossed the relay, the phone proxy and the port-80 CONNECT to
            // the loopback server.
            assertTrue(new String(r).endsWith(PAGE));
        }
        await(() -> TunnelService.lastConnectionResult == Boolean.TRUE);
        assertNotNull(LinkCodec.cachedPingMs);
        assertEquals("10.9.8.7", LinkCodec.cachedPublicIp);
    }

    @Test
    public void badOrUnreachableJoinEndsInLastError() throws Exception {
        // An empty host fails before any connection attempt, and the service stops itself during
        // startCommand.
        TunnelService s = start(join("", 8181, "", ""));
        assertEquals(R.string.error_bad_address, TunnelService.lastError.resId);
        assertTrue(shadowOf(s).isStoppedBySelf());

        // Nothing listens on 28182, so the reachability attempt fails. The error text carries
        // "host:port".
        s = start(join("127.0.0.1", 28182, "", ""));
        await(() -> TunnelService.lastError != null);
        assertEquals(R.string.error_tunnel_failed, TunnelService.lastError.resId);
        assertEquals(s.getString(R.string.proxy_unreachable, "127.0.0.1:28182"), TunnelService.lastError.text);
        // Copied into an effectively final variable so the lambda can use it.
        TunnelService last = s;
        await(() -> shadowOf(last).isStoppedBySelf());
        assertFalse(TunnelService.tunnelActive || TunnelService.startPending);
    }

    @Test
    public void startedWithoutActionReconnectsFromStoredLinkElseStops() throws Exception {
        // With no action and no stored link, the service stops at once.
        assertTrue(shadowOf(start(new Intent(app, TunnelService.class))).isStoppedBySelf());
        assertFalse(TunnelService.startPending);
        // The link is stored encrypted under tunnel_link; the service then starts from it with the
        // WireGuard label.
        AppPrefs.cache.instance(app).prefs.edit().putString("tunnel_link", LinkCodec.encrypt(WG)).commit();
        assertRunning(start(new Intent(app, TunnelService.class)), "127.0.0.1");
    }

    /**
     * Writes each int as one byte, then returns everything until the relay closes the socket. The
     * read times out after 10 s.
     */
    byte[] socks(int port, int... bytes) throws IOException {
        try (Socket c = new Socket("127.0.0.1", port)) {
            c.setSoTimeout(10000);
            for (int b : bytes) c.getOutputStream().write(b);
            return c.getInputStream().readAllBytes();
        }
    }

    @Test
    public void socksRepliesTellEachFailure() throws Exception {
        // Grabs a free port and closes it, so every upstream connect from the relay is refused.
        ServerSocket closed = new ServerSocket(0);
        Socks5Relay relay = new Socks5Relay(new InetSocketAddress("127.0.0.1", closed.getLocalPort()), null, null, SocketFactory.getDefault());
        closed.close();
        ServerSocket ss = new ServerSocket(0, 50, InetAddress.getLoopbackAddress());
        servers.add(ss);
        // The relay is not started by a service here, so its running flag is set by hand before
        // the task serves ss.
        relay.running.set(true);
        daemon(new NetworkTask(3, relay, ss));
        int p = ss.getLocalPort();
        // A version-4 greeting is dropped with no reply bytes.
        assertEquals(0, socks(p, 4, 1, 0).length);
        // Index 3 is the SOCKS reply code, after the two greeting bytes and the version byte. A
        // refused upstream gives 5, the BIND command 2 gives 7, and address type 9 gives 8.
        assertEquals(5, socks(p, 5, 1, 0, 5, 1, 0, 1, 127, 0, 0, 1, 0, 80)[3]);
        assertEquals(7, socks(p, 5, 1, 0, 5, 2, 0, 1, 127, 0, 0, 1, 0, 80)[3]);
        assertEquals(8, socks(p, 5, 1, 0, 5, 1, 0, 9)[3]);
    }

    /**
     * Only created, never started, so tests call relay and Xray methods directly.
     */
    TunnelService service() {
        ServiceController<TunnelService> s = Robolectric.buildService(TunnelService.class).create();
        services.add(s);
        return s.get();
    }

    @Test
    public void udpAssociateAnswersPort53OverTheProxyOnly() throws Exception {
        // Starts the SOCKS relay on 10810 with the loopback server on 18181 as its proxy.
        service().startRelay(new ConnectParams("127.0.0.1", 18181, null, null));
        try (Socket c = new Socket("127.0.0.1", 10810); DatagramSocket u = new DatagramSocket()) {
            c.getOutputStream().write(new byte[]{5, 1, 0, 5, 3, 0, 1, 0, 0, 0, 0, 0, 0});
            // 2 greeting bytes plus a 10-byte IPv4 reply; the relay's UDP port is the big-endian
            // pair at indexes 10 and 11.
            byte[] r = new DataInputStream(c.getInputStream()).readNBytes(12);
            InetSocketAddress relay = new InetSocketAddress("127.0.0.1", (r[10] & 255) << 8 | r[11] & 255);
            byte[] q54 = {0, 0, 0, 1, 127, 0, 0, 1, 0, 54, 'x'}, q53 = {0, 0, 0, 1, 127, 0, 0, 1, 0, 53, 'q'};
            u.send(new DatagramPacket(q54, q54.length, relay));
            u.send(new DatagramPacket(q53, q53.length, relay));
            u.setSoTimeout(10000);
            DatagramPacket answer = new DatagramPacket(new byte[64], 64);
            // The only answer is for port 53: the relay carries 'q' over a CONNECT, and the server
            // prefixes 'A'. The port-54 datagram, sent first, gets nothing.
            u.receive(answer);
            assertArrayEquals(new byte[]{0, 0, 0, 1, 127, 0, 0, 1, 0, 53, 'A', 'q'},
                    Arrays.copyOf(answer.getData(), answer.getLength()));
        }
    }

    /**
     * Registers a network with the given id, a single transport type and a single link address
     * with its prefix length.
     */
    static Network net(ShadowConnectivityManager cm, int id, String address, int prefix, int transport) throws Exception {
        Network n = ShadowNetwork.newInstance(id);
        cm.addNetwork(n, null);
        NetworkCapabilities caps = ShadowNetworkCapabilities.newInstance();
        shadowOf(caps).addTransportType(transport);
        cm.setNetworkCapabilities(n, caps);
        LinkProperties lp = new LinkProperties();
        lp.addLinkAddress(new LinkAddress(InetAddress.getByName(address), prefix));
        cm.setLinkProperties(n, lp);
        return n;
    }

    @Test
    public void relayGoesOverTheNetworkWhoseSubnetHoldsTheProxy() throws Exception {
        web("192.168.43.1");
        TunnelService s = service();
        ShadowConnectivityManager cm = shadowOf(s.getConnectivityManager());
        Network vpn = net(cm, 7, "192.168.43.9", 24, NetworkCapabilities.TRANSPORT_VPN);
        Network other = net(cm, 8, "192.168.48.9", 20, NetworkCapabilities.TRANSPORT_WIFI);
        Network hotspot = net(cm, 9, "192.168.32.9", 20, NetworkCapabilities.TRANSPORT_WIFI);
        s.startRelay(new ConnectParams("192.168.43.1", 18181, null, null));
        assertSame(hotspot, s.activeNetwork);
        // Relay sockets must be bound only to the matching Wi-Fi network.
        assertTrue(shadowOf(hotspot).boundSocketCount() > 0);
        assertEquals(0, shadowOf(vpn).boundSocketCount() + shadowOf(other).boundSocketCount());
    }

    @Test
    public void serverAddressIsFirstVnextThenServersThenPeerHost() throws Exception {
        // Order of choice: a non-empty first vnext address, then the first servers address, then
        // the host of the first peer endpoint. Brackets and port are stripped from that host.
        // Anything else gives null.
        String[][] cases = {
                {"{settings:{vnext:[{address:'v.example'}],servers:[{address:'s.example'}]}}", "v.example"},
                {"{settings:{vnext:[{address:''}],servers:[{address:'s.example'}],peers:[{endpoint:'p:1'}]}}", "s.example"},
                {"{settings:{peers:[{endpoint:'[2001:db8::1]:51820'}]}}", "2001:db8::1"},
                {"{settings:{peers:[{}]}}", null},
                {"{}", null}};
        for (String[] c : cases) assertEquals(c[0], c[1], TunnelService.extractServerAddress(new JSONObject(c[0])));
    }

    /**
     * Runs startXray, parses the config LibXray last received and checks the inbound ports (10808
     * and 18181) and the first outbound's proxy tag before returning that outbound.
     */
    static JSONObject outbound(TunnelService s, String json) throws Exception {
        s.startXray(new JSONObject(json));
        JSONObject config = new JSONObject(LibXray.lastConfig);
        assertEquals(10808, config.getJSONArray("inbounds").getJSONObject(0).getInt("port"));
        assertEquals(18181, config.getJSONArray("inbounds").getJSONObject(1).getInt("port"));
        JSONObject out = config.getJSONArray("outbounds").getJSONObject(0);
        assertEquals("proxy", out.getString("tag"));
        return out;
    }

    @Test
    public void xrayConfigConnectsToTheResolvedIpAndKeepsTheNameForTls() throws Exception {
        TunnelService s = service();
        JSONObject out = outbound(s, "{protocol:'vless',settings:{vnext:[{address:'localhost',port:443}]},streamSettings:{security:'tls'}}");
        assertEquals("127.0.0.1", out.getJSONObject("settings").getJSONArray("vnext").getJSONObject(0).getString("address"));
        assertEquals("localhost", out.getJSONObject("streamSettings").getJSONObject("tlsSettings").getString("serverName"));
        out = outbound(s, "{protocol:'vless',settings:{vnext:[{address:'localhost'}]},"
                + "streamSettings:{security:'reality',realitySettings:{serverName:'cdn.example'}}}");
        // A serverName already given in realitySettings stays as it is.
        assertEquals("cdn.example", out.getJSONObject("streamSettings").getJSONObject("realitySettings").getString("serverName"));
        out = outbound(s, "{protocol:'wireguard',settings:{peers:[{endpoint:'localhost:51820'}]}}");
        // A WireGuard endpoint keeps its port after its host is resolved.
        assertEquals("127.0.0.1:51820", out.getJSONObject("settings").getJSONArray("peers").getJSONObject(0).getString("endpoint"));
        // A config without a protocol must be refused with a message naming it.
        try {
            s.startXray(new JSONObject("{settings:{}}"));
            fail();
        } catch (IllegalStateException e) {
            assertTrue(e.getMessage(), e.getMessage().contains("protocol"));
        }
    }
}

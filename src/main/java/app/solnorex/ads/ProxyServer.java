/*
 * A small HTTP proxy that start binds to bindAddress:port before handing the socket to the
 * NetworkTask accept thread. Each accepted client goes through handleConnection, which reads the
 * request head and then does one of four things: serves the status page for an origin-form target,
 * demands Basic credentials, returns an error, or opens an upstream socket through connect. For
 * CONNECT, a StreamRelayTask on the executor carries client-to-upstream bytes while the handling
 * thread pipes upstream-to-client; plain requests are rewritten and sent with Connection: close.
 * Sockets are tracked per client IP in hostSockets and traffic in hostEntries, and stop closes and
 * clears all of it.
 */
package app.solnorex.ads;

import android.util.Base64;

import kotlin.jvm.functions.Function0;

import java.io.BufferedInputStream;
import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The HTTP proxy that shares the upstream connection with the local network. CONNECT and
 * absolute-form requests are forwarded; a request made to the phone itself gets the status page.
 */
public final class ProxyServer {
    public final int port;
    /** Both null when the proxy asks for no credentials. */
    public final String user;
    /**
     * Read only when user is non-null; a null pass counts as an empty password in authorized.
     */
    public final String pass;
    /**
     * Consulted only for direct connections to names; with an upstream proxy the name is passed on
     * unresolved.
     */
    public final HostResolver resolver;
    /** Gives a new unconnected Socket on the upstream network. */
    public final Function0 socketSupplier;
    public final String bindAddress;
    /** Gives the ProxyEndpoint to chain through, or null to connect directly. */
    public final Function0 upstreamProxy;
    /** Gives the ProxyConfig the status page shows. */
    public final Function0 configSupplier;
    /**
     * Becomes true only after a successful bind, and stop sets it false.
     */
    public final AtomicBoolean running = new AtomicBoolean(false);
    // Caps concurrent clients. handleConnection returns its permit; the accept loop returns the
    // permits of the sockets it turns away.
    public final Semaphore connectionPermits = new Semaphore(128);
    /**
     * Accepted client sockets; stop closes any still here.
     */
    public final Set clients = ConcurrentHashMap.newKeySet();
    // Clients other than loopback: counted up by the accept loop, down by closeClient.
    public final AtomicInteger lanClientCount = new AtomicInteger();
    /**
     * Runs StreamRelayTask instances; stop calls shutdownNow, so no new relays are accepted after
     * stopping.
     */
    public final ExecutorService executor = Executors.newCachedThreadPool(new NamedThreadFactory(0));
    // Per client IP: its open sockets (both sides of each connection) and its traffic record.
    public final ConcurrentHashMap hostSockets = new ConcurrentHashMap();
    /**
     * Entries are never removed per connection, so a client's totals persist until stop clears the
     * map.
     */
    public final ConcurrentHashMap hostEntries = new ConcurrentHashMap();
    private volatile ServerSocket serverSocket;

    public ProxyServer(int port, String user, String pass, HostResolver resolver, Function0 socketSupplier,
                       String bindAddress, Function0 upstreamProxy, Function0 configSupplier) {
        this.port = port;
        this.user = user;
        this.pass = pass;
        this.resolver = resolver;
        this.socketSupplier = socketSupplier;
        this.bindAddress = bindAddress;
        this.upstreamProxy = upstreamProxy;
        this.configSupplier = configSupplier;
    }

    /** Binds bindAddress:port, throwing if that fails, and starts the accept loop. */
    public final void start() throws IOException {
        ServerSocket server = new ServerSocket();
        // Assigned before binding so that stop can still close it when bind throws.
        serverSocket = server;
        // Lets a restarted server rebind the port while old connections are still in TIME_WAIT.
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(bindAddress, port), 128);
        running.set(true);
        // NetworkTask kind 1 is the accept loop, given the already bound socket.
        Thread accept = new Thread(new NetworkTask(1, this, server), "solnorex-proxy-accept");
        accept.setDaemon(true);
        accept.start();
    }

    /** Safe after a failed start. */
    public final void stop() {
        running.set(false);
        close(serverSocket);
        // Closes both ends of every relayed connection, so relay threads blocked in reads fail and
        // finish.
        clients.forEach(socket -> close((Closeable) socket));
        hostSockets.values().forEach(sockets -> ((Set) sockets).forEach(socket -> close((Closeable) socket)));
        executor.shutdownNow();
        // Clearing these resets every client's traffic count and rank.
        hostSockets.clear();
        hostEntries.clear();
    }

    /** Leaves the permit alone: the caller returns it. */
    public final void closeClient(Socket socket) {
        close(socket);
        // The count drops only when the socket was still in the set, so a second close of the same
        // client does not decrement twice.
        if (clients.remove(socket) && !socket.getInetAddress().isLoopbackAddress()) {
            lanClientCount.decrementAndGet();
        }
    }

    public final void closeSocket(Socket socket) {
        close(socket);
        // The caller does not pass the client IP, so every IP's set is searched; emptied sets stay
        // as keys.
        hostSockets.values().forEach(sockets -> ((Set) sockets).remove(socket));
    }

    public final void handleConnection(Socket socket) {
        // Connections are grouped by address only, so all connections from one host share a socket
        // set and a PeerInfo.
        String ip = socket.getInetAddress().getHostAddress();
        Set sockets = (Set) hostSockets.computeIfAbsent(ip,
                new LookupFunction(1, key -> ConcurrentHashMap.newKeySet()));
        sockets.add(socket);
        PeerInfo peer = (PeerInfo) hostEntries.computeIfAbsent(ip, new LookupFunction(0, key -> {
            PeerInfo entry = new PeerInfo((String) key);
            entry.firstSeen = System.currentTimeMillis();
            // size() is read before the new entry is inserted, so when two IPs are already known a
            // new one gets rank 3.
            entry.setRank(hostEntries.size() + 1);
            return entry;
        }));
        Socket upstream = null;
        OutputStream out = null;
        try {
            socket.setTcpNoDelay(true);
            // 30 s to send the request head; it is cleared once the upstream is connected, so idle
            // tunnels stay open.
            socket.setSoTimeout(30000);
            // This same buffered stream is later handed to the relay, so any bytes read past the
            // headers are not lost.
            BufferedInputStream in = new BufferedInputStream(socket.getInputStream(), 16384);
            out = socket.getOutputStream();
            String[] request = Socks5Relay.readLine(in).split(" ");
            List<String> headers = new ArrayList<>();
            for (String line; (line = Socks5Relay.readLine(in)).length() > 0; headers.add(line)) {
                // The check runs before each add, so the 102nd header line throws and at most 101
                // are kept.
                if (headers.size() > 100) throw new NetworkException();
            }
            if (request.length != 3 || !request[2].startsWith("HTTP/")) throw new NetworkException();
            String method = request[0];
            String target = request[1];
            // Origin-form requests get the status page before the credential check; its secrets
            // are guarded by the t token instead.
            if (target.startsWith("/")) {
                servePage(out, target);
                return;
            }
            if (user != null && !authorized(header(headers, "Proxy-Authorization"))) {
                reply(out, "407 Proxy Authentication Required", "Proxy-Authenticate: Basic realm=\"SolnoRex\"\r\n", "");
                return;
            }
            boolean tunnel = method.equals("CONNECT");
            if (!tunnel && !target.regionMatches(true, 0, "http://", 0, 7)) throw new NetworkException();
            int slash = tunnel ? -1 : target.indexOf('/', 7);
            String path = slash < 0 ? "/" : target.substring(slash);
            InetSocketAddress dest = tunnel ? parseTarget(target, 443)
                    : parseTarget(target.substring(7, slash < 0 ? target.length() : slash), 80);
            try {
                upstream = connect(dest.getHostString(), dest.getPort());
            } catch (ForbiddenAddressException e) {
                throw e;
            } catch (IOException e) {
                reply(out, "502 Bad Gateway", "", "");
                return;
            }
            // Recording the upstream under the client IP lets stop close it too.
            sockets.add(upstream);
            socket.setSoTimeout(0);
            OutputStream upstreamOut = upstream.getOutputStream();
            if (tunnel) {
                out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                out.flush();
                // This thread copies upstream to client below, so the client-to-upstream direction
                // runs concurrently on the executor.
                executor.execute(new StreamRelayTask(this, in, upstream, peer, 0));
            } else {
                // Origin form, without the proxy's own headers, and one request per connection
                StringBuilder head = new StringBuilder(method).append(' ').append(path).append(' ').append(request[2]).append("\r\n");
                for (String line : headers) {
                    // Field names are trimmed and matched case-insensitively, so
                    // Proxy-Authorization, Proxy-Connection, Connection and Keep-Alive are not
                    // sent on.
                    if (!line.split(":", 2)[0].trim().matches("(?i)proxy-.*|connection|keep-alive")) head.append(line).append("\r\n");
                }
                // Closing after one response makes the upstream end its stream, which ends the
                // final pipe.
                upstreamOut.write(head.append("Connection: close\r\n\r\n").toString().getBytes(StandardCharsets.ISO_8859_1));
                String length = header(headers, "Content-Length");
                if (length != null) {
                    // Exactly that many body bytes are sent before the response is read; a
                    // non-numeric value throws and the connection closes without a reply.
                    pipe(in, upstreamOut, Long.parseLong(length), peer, true);
                } else if (header(headers, "Transfer-Encoding") != null) {
                    // A body of unknown length is relayed in the background; with neither header,
                    // no body is sent.
                    executor.execute(new StreamRelayTask(this, in, upstream, peer, 0));
                }
            }
            pipe(new BufferedInputStream(upstream.getInputStream(), 16384), out, Long.MAX_VALUE, peer, true);
        } catch (ForbiddenAddressException e) {
            reply(out, "403 Forbidden", "", "");
        } catch (NetworkException e) {
            reply(out, "400 Bad Request", "", "");
        } catch (Exception e) {
            // The client or the upstream went away.
        } finally {
            // The permit is released here exactly once for each handled connection, on every path.
            if (upstream != null) closeSocket(upstream);
            closeSocket(socket);
            closeClient(socket);
            connectionPermits.release();
        }
    }

    /** Copies up to limit bytes (Long.MAX_VALUE: to end of stream), counting them for client. */
    public final void pipe(BufferedInputStream in, OutputStream out, long limit, PeerInfo client, boolean flush)
            throws IOException {
        byte[] buffer = new byte[16384];
        while (limit > 0) {
            // Reads are capped at the remaining limit: a limit of 20000 reads 16384 and then 3616,
            // so no bytes of the next message are consumed.
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, limit));
            if (read < 0) break;
            out.write(buffer, 0, read);
            if (flush) out.flush();
            limit -= read;
            // Two relay threads of one client can update the same PeerInfo, so the read-add-write
            // on the total is locked.
            synchronized (client) {
                client.setTotalBytes(client.getTotalBytes() + read);
            }
            client.setLastSeen(System.currentTimeMillis());
        }
        // Flushes once more even when flush is false.
        out.flush();
    }

    // A connected socket to host:port: through the upstream proxy when there is one, else direct
    // on the upstream network. Targets in a non-public scope throw ForbiddenAddressException.
    private Socket connect(String host, int port) throws IOException {
        // Read on each call, so a change of upstream applies to the next connection.
        ProxyEndpoint via = (ProxyEndpoint) upstreamProxy.invoke();
        InetAddress address = AddressClassifier.parseHostAddress(host);
        // Only a direct connection to a name resolves it, and then the first address is used; a
        // failed lookup throws an IOException that becomes 502.
        if (address == null && via == null) address = resolver.resolve(host)[0];
        // A name sent on unresolved must not name the phone itself either.
        if (address == null && host.toLowerCase(Locale.ROOT).matches("(.+\\.)?localhost\\.?")) {
            throw new ForbiddenAddressException(AddressScope.LOOPBACK);
        }
        if (address != null) {
            // Literal and resolved addresses alike are checked.
            AddressScope scope = AddressClassifier.classifyAddress(address);
            if (scope != AddressScope.ALLOWED) throw new ForbiddenAddressException(scope);
        }
        Socket socket = (Socket) socketSupplier.invoke();
        try {
            socket.setTcpNoDelay(true);
            socket.connect(via != null ? new InetSocketAddress(via.address.getHostString(), via.address.getPort()) : new InetSocketAddress(address, port), 10000);
            if (via == null) return socket;
            // 15 s to finish the proxy handshake, reset to 0 for the relay.
            socket.setSoTimeout(15000);
            InputStream in = socket.getInputStream();
            if (via.useSocks) {
                // No-auth greeting and a CONNECT by name, sent together
                byte[] name = host.getBytes(StandardCharsets.ISO_8859_1);
                // 3 greeting bytes, 4 request bytes, 1 length byte, the name and 2 port bytes make
                // 10 + length; parseTarget caps names at 255, so the length fits one byte.
                socket.getOutputStream().write(ByteBuffer.allocate(10 + name.length)
                        .put(new byte[]{5, 1, 0, 5, 1, 0, 3, (byte) name.length}).put(name).putShort((short) port).array());
                // Two method-reply bytes plus the connect reply's version, status, reserved and
                // address-type bytes; index 1 must pick no-auth and index 3 must be success.
                byte[] answer = Socks5Relay.readFully(in, 6);
                if (answer[1] != 0 || answer[3] != 0) throw new IOException("SOCKS5 refused");
                // Skip the bound address and port
                Socks5Relay.readFully(in, (answer[5] == 1 ? 4 : answer[5] == 4 ? 16 : Socks5Relay.readFully(in, 1)[0] & 255) + 2);
            } else {
                // IPv6 literals are bracketed: "::1" becomes "[::1]:443".
                String target = (host.indexOf(':') >= 0 ? "[" + host + "]" : host) + ":" + port;
                socket.getOutputStream().write(("CONNECT " + target + " HTTP/1.1\r\nHost: " + target + "\r\n\r\n")
                        .getBytes(StandardCharsets.ISO_8859_1));
                String status = Socks5Relay.readLine(in);
                // Only a status containing " 200" is accepted; the response headers are then read
                // and dropped up to the blank line.
                if (!status.startsWith("HTTP/") || !status.contains(" 200")) throw new IOException(status);
                while (Socks5Relay.readLine(in).length() > 0) {
                }
            }
            socket.setSoTimeout(0);
            return socket;
        } catch (IOException e) {
            // Closed so a failed handshake leaks no socket; the caller still gets the exception.
            close(socket);
            throw e;
        }
    }

    private boolean authorized(String given) {
        byte[] credentials = (user + ":" + (pass != null ? pass : "")).getBytes(StandardCharsets.UTF_8);
        // User "a" with a null pass gives "a:", so the expected value is "Basic YTo=".
        String expected = "Basic " + Base64.encodeToString(credentials, Base64.NO_WRAP);
        // The whole trimmed header value must match byte for byte, so a different scheme case or
        // extra spaces are rejected.
        return given != null && MessageDigest.isEqual(given.getBytes(StandardCharsets.UTF_8),
                expected.getBytes(StandardCharsets.UTF_8));
    }

    // Shows the proxy address; with the right t also the Wi-Fi and proxy credentials and the clients.
    private void servePage(OutputStream out, String target) {
        ProxyConfig config = (ProxyConfig) configSupplier.invoke();
        String token = null;
        // Everything up to the first '?' is dropped and the last t= wins: "/?a=1&t=XYZ" yields
        // "XYZ"; no URL-decoding is done.
        for (String part : target.replaceFirst("^[^?]*\\??", "").split("&")) {
            if (part.startsWith("t=")) token = part.substring(2);
        }
        String expected = config.getPageToken();
        // Both tokens must be present and equal; otherwise the page shows only the proxy address.
        boolean secrets = token != null && expected != null && MessageDigest.isEqual(
                token.getBytes(StandardCharsets.UTF_8), expected.getBytes(StandardCharsets.UTF_8));
        StringBuilder page = new StringBuilder("<!DOCTYPE html><html").append(config.getRightToLeft() ? " dir=\"rtl\"" : "")
                .append("><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\">")
                .append("<title>SolnoRex</title></head><body><h1>SolnoRex proxy</h1>");
        item(page, "HTTP proxy", config.getProxyAddress() + ":" + config.getPort());
        if (secrets) {
            item(page, "Wi-Fi name", config.getP2pSsid());
            item(page, "Wi-Fi password", config.getP2pPass());
            item(page, "Proxy user", config.getProxyUser());
            item(page, "Proxy password", config.getProxyPass());
            // A snapshot copy, so sorting does not touch the live map.
            List peers = new ArrayList(hostEntries.values());
            Collections.sort(peers, new NameComparator());
            page.append("<h2>Clients</h2><table><tr><th>Address</th><th>Traffic</th></tr>");
            for (Object entry : peers) {
                PeerInfo peer = (PeerInfo) entry;
                page.append("<tr><td>").append(LinkCodec.escapeHtml(peer.getIp())).append("</td><td>")
                        .append(LinkCodec.escapeHtml(LinkCodec.formatBytes(peer.getTotalBytes()))).append("</td></tr>");
            }
            page.append("</table>");
        }
        // no-store keeps a page that may hold credentials out of caches.
        reply(out, "200 OK", "Content-Type: text/html; charset=utf-8\r\nCache-Control: no-store\r\n",
                page.append("</body></html>").toString());
    }

    private static void item(StringBuilder page, String label, String value) {
        // Null values are omitted; only the value is escaped, since labels are fixed text.
        if (value != null) page.append("<p>").append(label).append(": <b>").append(LinkCodec.escapeHtml(value)).append("</b></p>");
    }

    // Every answer carries X-SolnoRex, which the join scan looks for.
    private void reply(OutputStream out, String status, String headers, String body) {
        // Content-Length counts UTF-8 bytes, not characters: "é" counts 2.
        byte[] content = body.getBytes(StandardCharsets.UTF_8);
        // The value is "auth" when credentials are required and "open" otherwise.
        String head = "HTTP/1.1 " + status + "\r\nX-SolnoRex: " + (user != null ? "auth" : "open") + "\r\n" + headers
                + "Content-Length: " + content.length + "\r\nConnection: close\r\n\r\n";
        try {
            out.write(head.getBytes(StandardCharsets.ISO_8859_1));
            out.write(content);
            out.flush();
        } catch (IOException e) {
            // The client is gone.
        }
    }

    private static String header(List<String> headers, String name) {
        for (String line : headers) {
            int colon = line.indexOf(':');
            // The field name must be the whole text before the colon, in any case:
            // "content-length: 5" matches, "Content-Length2: 5" does not. The first match wins.
            if (colon == name.length() && line.regionMatches(true, 0, name, 0, colon)) return line.substring(colon + 1).trim();
        }
        return null;
    }

    // host:port or [v6]:port, with defaultPort when the port is left out.
    private static InetSocketAddress parseTarget(String authority, int defaultPort) throws NetworkException {
        try {
            int colon = authority.lastIndexOf(':');
            int port = defaultPort;
            // With no ']' the index is -1. For "[::1]:8080" the colon at 5 follows ']' at 4, so
            // the port is 8080; for "[::1]" no port is taken.
            if (colon > authority.lastIndexOf(']')) {
                port = Integer.parseInt(authority.substring(colon + 1));
                authority = authority.substring(0, colon);
            }
            String host = authority.startsWith("[") && authority.endsWith("]")
                    ? authority.substring(1, authority.length() - 1) : authority;
            // An empty or over-255-character host gives 400.
            if (host.isEmpty() || host.length() > 255) throw new NetworkException();
            return InetSocketAddress.createUnresolved(host, port);
        } catch (IllegalArgumentException e) {
            throw new NetworkException();
        }
    }

    /**
     * Accepts null and ignores close failures, so cleanup paths can call it on anything.
     */
    private static void close(Closeable closeable) {
        try {
            if (closeable != null) closeable.close();
        } catch (IOException e) {
            // Already closed.
        }
    }
}

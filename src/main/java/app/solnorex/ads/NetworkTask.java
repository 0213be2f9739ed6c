/*
 * Background loops and jobs for the proxy features, chosen by kind. Kind 0 probes candidate
 * host:port pairs, stores the first one that answers on the activity and clears its scan flag.
 * Kind 1 is the proxy server's accept loop: it admits local clients under a semaphore limit and
 * hands each to a kind 2 task that runs handleConnection. Kind 3 is the relay's accept loop, which
 * spawns kind 4 tasks that handle each client and then close it. Any other kind receives UDP
 * datagrams and passes a copy of each to a StreamRelayTask. The loops end when the owner's running
 * flag clears or the socket fails.
 */
package app.solnorex.ads;

import app.solnorex.MainActivity;

import kotlin.jvm.internal.Intrinsics;

import kotlin.io.CloseableKt;

import android.util.Pair;

import kotlin.text.Charsets;

import kotlin.text.StringsKt;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.Semaphore;
import java.util.concurrent.atomic.AtomicBoolean;

public final class NetworkTask implements Runnable {
    public final int kind;
    public final Object first;
    public final Object second;

    public NetworkTask(int kind, Object first, Object second) {
        this.kind = kind;
        this.first = first;
        this.second = second;
    }

    @Override // java.lang.Runnable
    public final void run() {
        try {
            switch (this.kind) {
                case 0: {
                    // Probe each host:port and take the first one answering with an X-SolnoRex header
                    LinkedHashSet candidates = (LinkedHashSet) this.first;
                    MainActivity mainActivity = (MainActivity) this.second;
                    // Candidates are tried in the set's insertion order, so an earlier entry wins
                    // when several hosts answer.
                    Iterator iterator = candidates.iterator();
                    Intrinsics.checkNotNullExpressionValue(iterator, "iterator(...)");
                    HostPort found = null;
                    while (iterator.hasNext()) {
                        Object next = iterator.next();
                        Intrinsics.checkNotNullExpressionValue(next, "next(...)");
                        Pair pair = (Pair) next;
                        String host = (String) pair.first;
                        int port = ((Number) pair.second).intValue();
                        String marker;
                        try {
                            Socket socket = new Socket();
                            String header;
                            try {
                                // Each probe is bounded by 1200 ms to connect and 1500 ms for each
                                // blocking read, so a dead host does not stall the scan.
                                socket.connect(new InetSocketAddress(host, port), 1200);
                                socket.setSoTimeout(1500);
                                OutputStream outputStream = socket.getOutputStream();
                                // A minimal HTTP/1.1 request with Connection: close, so the peer
                                // can end the stream after its reply.
                                String request = "GET / HTTP/1.1\r\nHost: " + host + ":" + port
                                        + "\r\nConnection: close\r\n\r\n";
                                Charset charset = Charsets.UTF_8;
                                byte[] bytes = request.getBytes(charset);
                                Intrinsics.checkNotNullExpressionValue(bytes, "getBytes(...)");
                                outputStream.write(bytes);
                                BufferedReader reader = new BufferedReader(new InputStreamReader(socket.getInputStream(), charset));
                                header = null;
                                while (true) {
                                    String line = reader.readLine();
                                    // A blank line ends the headers, so the body is never read. A
                                    // later X-SolnoRex line overrides an earlier one.
                                    if (line == null || line.length() == 0) {
                                        break;
                                    }
                                    // The prefix test ignores case, so "x-solnorex:" also matches.
                                    if (StringsKt.startsWith(line, "X-SolnoRex:", true)) {
                                        // Takes the text after the first colon, trimmed and
                                        // lower-cased. "X-SolnoRex: Auth" gives "auth", which makes
                                        // the third HostPort argument true.
                                        header = StringsKt.trim(StringsKt.substringAfter(line, ':', line)).toString().toLowerCase(Locale.ROOT);
                                        Intrinsics.checkNotNullExpressionValue(header, "toLowerCase(...)");
                                    }
                                }
                            } catch (Throwable e) {
                                // Closes the socket while keeping the original failure, then
                                // rethrows it to the outer catch, which treats the host as not
                                // answering.
                                CloseableKt.closeFinally(socket, e);
                                throw e;
                            }
                            CloseableKt.closeFinally(socket, null);
                            marker = header;
                        } catch (Exception e) {
                            // Any connect, timeout or read error skips this candidate and moves on
                            // to the next.
                            marker = null;
                        }
                        if (marker != null) {
                            // A header with any value, even an empty one after trimming, counts as
                            // a match and stops the scan.
                            found = new HostPort(port, host, marker.equals("auth"));
                            break;
                        }
                    }
                    // If no candidate answered, null is stored. The running flag is cleared only
                    // after the result is in place.
                    mainActivity.pendingJoin = found;
                    mainActivity.hostScanRunning = false;
                    return;
                }
                case 1: {
                    ServerSocket serverSocket = (ServerSocket) this.second;
                    while (true) {
                        ProxyServer server = (ProxyServer) this.first;
                        // The flag is checked before each accept, so a stopped server leaves the
                        // loop once the pending accept returns.
                        if (!server.running.get()) {
                            return;
                        }
                        Socket socket;
                        try {
                            socket = serverSocket.accept();
                        } catch (IOException e) {
                            // Closing the server socket makes a blocked accept throw, which ends
                            // this loop on shutdown.
                            return;
                        }
                        // Only clients from the local network or this device are served
                        if (socket.getInetAddress().isSiteLocalAddress()
                                || socket.getInetAddress().isLoopbackAddress()
                                || socket.getInetAddress().isLinkLocalAddress()) {
                            Semaphore permits = server.connectionPermits;
                            // tryAcquire does not wait: with no permit free, the client falls
                            // through to the close below instead of waiting in a queue.
                            if (permits.tryAcquire()) {
                                server.clients.add(socket);
                                if (!socket.getInetAddress().isLoopbackAddress()) {
                                    // Loopback clients take a permit but are not counted in
                                    // lanClientCount.
                                    server.lanClientCount.incrementAndGet();
                                }
                                // The flag is checked again after the client is registered, so a
                                // client accepted during shutdown is closed and its permit
                                // returned.
                                if (!server.running.get()) {
                                    server.closeClient(socket);
                                    permits.release();
                                    return;
                                }
                                try {
                                    // If execute rejects the task, for example after the executor
                                    // is shut down, the client is closed and its permit returned,
                                    // so the permit count stays balanced.
                                    server.executor.execute(new NetworkTask(2, server, socket));
                                    continue;
                                } catch (RejectedExecutionException e) {
                                    server.closeClient(socket);
                                    permits.release();
                                    continue;
                                }
                            }
                        }
                        // Reached for addresses outside the local network and when no permit is
                        // free.
                        socket.close();
                    }
                }
                case 2: {
                    Socket socket = (Socket) this.second;
                    ((ProxyServer) this.first).handleConnection(socket);
                    return;
                }
                case 3: {
                    ServerSocket serverSocket = (ServerSocket) this.second;
                    while (true) {
                        Socks5Relay relay = (Socks5Relay) this.first;
                        // Unlike kind 1 there is no address filter or permit limit; every accepted
                        // socket is added to connections and dispatched.
                        if (!((AtomicBoolean) relay.running).get()) {
                            return;
                        }
                        Socket socket;
                        try {
                            socket = serverSocket.accept();
                        } catch (IOException e) {
                            return;
                        }
                        ((Set) relay.connections).add(socket);
                        NetworkTask connTask = new NetworkTask(4, relay, socket);
                        ((ExecutorService) relay.dispatcher).execute(connTask);
                    }
                }
                case 4: {
                    Socks5Relay relay = (Socks5Relay) this.first;
                    Socket socket = (Socket) this.second;
                    try {
                        Intrinsics.checkNotNull(socket);
                        // An Exception from handleClient is swallowed and the socket is closed
                        // below. Any other Throwable closes the socket and is rethrown. So each
                        // path closes the socket once.
                        relay.handleClient(socket);
                    } catch (Exception e) {
                        Intrinsics.checkNotNull(socket);
                    } catch (Throwable e) {
                        Intrinsics.checkNotNull(socket);
                        relay.closeSocket(socket);
                        throw e;
                    }
                    relay.closeSocket(socket);
                    return;
                }
                default: {
                    // One 4096-byte buffer is reused for every receive; a longer datagram is cut
                    // to 4096 bytes.
                    byte[] buffer = new byte[4096];
                    while (true) {
                        Socks5Relay relay = (Socks5Relay) this.first;
                        if (!((AtomicBoolean) relay.running).get()) {
                            return;
                        }
                        DatagramSocket datagramSocket = (DatagramSocket) this.second;
                        // A closed datagram socket ends the loop even while the relay is still
                        // running.
                        if (datagramSocket.isClosed()) {
                            break;
                        }
                        DatagramPacket packet = new DatagramPacket(buffer, 4096);
                        try {
                            datagramSocket.receive(packet);
                        } catch (IOException e) {
                            return;
                        }
                        byte[] datagramData = packet.getData();
                        Intrinsics.checkNotNullExpressionValue(datagramData, "getData(...)");
                        // Copying only getLength() bytes gives each relay task its own payload, so
                        // the next receive into the shared buffer cannot change it.
                        byte[] payload = Arrays.copyOf(datagramData, packet.getLength());
                        Intrinsics.checkNotNullExpressionValue(payload, "copyOf(...)");
                        StreamRelayTask relayTask = new StreamRelayTask(relay, datagramSocket, packet, payload, 2);
                        ((ExecutorService) relay.dispatcher).execute(relayTask);
                    }
                    return;
                }
            }
        } catch (Throwable thrown) {
            // Checked exceptions, such as an IOException from closing a refused socket, leave run
            // unwrapped.
            throw sneakyThrow(thrown);
        }
    }

    // Rethrows checked exceptions from run() without wrapping them
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(Throwable thrown) throws T {
        // The unchecked cast throws the original throwable as it is; the return type only lets
        // callers write throw.
        throw (T) thrown;
    }
}

/*
 * Runs a SOCKS5 server whose outbound traffic goes through an HTTP proxy. handleClient serves one
 * client session: a CONNECT request becomes an HTTP CONNECT tunnel from connectViaProxy, with
 * bytes then copied both ways, and UDP ASSOCIATE gets a datagram socket on 127.0.0.1.
 * forwardDnsPacket relays DNS datagrams by sending each query as DNS over TCP through the same
 * proxy with queryDnsOverTcp. Sessions share the running flag, which pipeStream checks between
 * reads; the connections set of open upstream sockets, which closeSocket prunes; and the byte
 * counters. The constructor leaves running false, so pipeStream copies nothing until the flag is
 * set true.
 */
package app.solnorex.ads;

import android.util.Base64;
import android.util.Log;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.ArraysKt;
import kotlin.ResultKt;
import kotlin.text.Charsets;
import kotlin.text.StringsKt;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.UnknownHostException;
import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import javax.net.SocketFactory;

public final class Socks5Relay {
    /**
     * Upstream tunnel sockets that are currently open. It is a synchronized set because sessions
     * on different threads add and remove entries.
     */
    public final Set<Socket> connections;
    /**
     * Total bytes copied from proxy tunnels back to SOCKS clients, summed over all sessions.
     */
    public final AtomicLong downloadBytes;
    public ExecutorService dispatcher;
    public ServerSocket listenSocket;
    public final InetAddress localAddress;
    public final InetSocketAddress proxyAddress;
    public final String proxyPassword;
    public final String proxyUser;
    public final AtomicBoolean running;
    public final SocketFactory socketFactory;
    public final AtomicLong uploadBytes;

    public Socks5Relay(InetSocketAddress inetSocketAddress, String user, String password, SocketFactory socketFactory) throws UnknownHostException {
        this.proxyAddress = inetSocketAddress;
        this.proxyUser = user;
        this.proxyPassword = password;
        this.socketFactory = socketFactory;
        this.running = new AtomicBoolean(false);
        this.connections = Collections.synchronizedSet(new HashSet());
        this.dispatcher = Executors.newCachedThreadPool(new NamedThreadFactory(1));
        this.uploadBytes = new AtomicLong();
        this.downloadBytes = new AtomicLong();
        // getByAddress only wraps the four bytes and does no lookup, so this cannot block on DNS.
        InetAddress byAddress = InetAddress.getByAddress(new byte[]{127, 0, 0, 1});
        Intrinsics.checkNotNullExpressionValue(byAddress, "getByAddress(...)");
        this.localAddress = byAddress;
    }

    // Reads one line up to LF, dropping CR.
    public static String readLine(InputStream inputStream) throws IOException {
        ByteArrayOutputStream byteArrayOutputStream = new ByteArrayOutputStream();
        while (true) {
            int read = inputStream.read();
            // EOF ends the line just as LF does. A closed stream yields the text read so far, or
            // an empty string if nothing arrived.
            if (read < 0 || read == 10) {
                break;
            }
            if (read != 13) {
                byteArrayOutputStream.write(read);
            }
            // The limit is checked after each stored byte, so the 8193rd non-CR byte throws; CR
            // bytes are not counted.
            if (byteArrayOutputStream.size() > 8192) {
                throw new IOException("line too long");
            }
        }
        // ISO-8859-1 maps each byte to exactly one char, so no byte sequence can fail to decode.
        String line = byteArrayOutputStream.toString("ISO-8859-1");
        Intrinsics.checkNotNullExpressionValue(line, "toString(...)");
        return line;
    }

    /**
     * Loops because read may return fewer bytes than asked for. Throws IOException("EOF") if the
     * stream ends early, and returns an empty array for length 0.
     */
    public static byte[] readFully(InputStream inputStream, int length) throws IOException {
        byte[] buffer = new byte[length];
        int offset = 0;
        while (offset < length) {
            int read = inputStream.read(buffer, offset, length - offset);
            if (read < 0) {
                throw new IOException("EOF");
            }
            offset += read;
        }
        return buffer;
    }

    public static void writeReply(OutputStream outputStream, int code) {
        byte b = (byte) code;
        try {
            outputStream.write(new byte[]{5, b, 0, 1, 0, 0, 0, 0, 0, 0});
            outputStream.flush();
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
    }

    // Only datagrams to port 53 are relayed; the query goes out over TCP through the proxy.
    public final void forwardDnsPacket(DatagramSocket datagramSocket, InetSocketAddress inetSocketAddress, byte[] packet) throws IOException {
        // The packet starts with the SOCKS5 UDP header: two reserved bytes, the fragment number at
        // index 2, the address type at 3, the address, then a big-endian port. Packets shorter
        // than 10 bytes or with a non-zero fragment number are dropped.
        if (packet.length < 10 || packet[2] != 0) {
            return;
        }
        String hostAddress;
        int portOffset;
        // Type 1 has 4 address bytes with the port at 8. Type 3 has a length byte at 4 followed by
        // that many name bytes, with the port at 5+length. Type 4 has 16 bytes with the port at
        // 20. Any other type is dropped. Example: an IPv4 header is 10 bytes long, so the DNS
        // query starts at index 10.
        byte addressType = packet[3];
        if (addressType == 1) {
            hostAddress = InetAddress.getByAddress(ArraysKt.copyOfRange(packet, 4, 8)).getHostAddress();
            Intrinsics.checkNotNull(hostAddress);
            portOffset = 8;
        } else if (addressType == 3) {
            int nameLength = packet[4] & 255;
            hostAddress = new String(packet, 5, nameLength, Charsets.US_ASCII);
            portOffset = nameLength + 5;
        } else if (addressType != 4) {
            return;
        } else {
            portOffset = 20;
            hostAddress = InetAddress.getByAddress(ArraysKt.copyOfRange(packet, 4, 20)).getHostAddress();
            Intrinsics.checkNotNull(hostAddress);
        }
        int payloadStart = portOffset + 2;
        // The port is big-endian: bytes 0x00 0x35 give 53. Any other destination port is silently
        // ignored.
        if (((packet[portOffset + 1] & 255) | ((packet[portOffset] & 255) << 8)) != 53) {
            return;
        }
        byte[] query = ArraysKt.copyOfRange(packet, payloadStart, packet.length);
        // The original header, with the destination address and port, is placed in front of the
        // answer, so the reply names the server the client addressed.
        byte[] header = ArraysKt.copyOfRange(packet, 0, payloadStart);
        byte[] answer;
        try {
            answer = queryDnsOverTcp(hostAddress, query);
        } catch (Exception e) {
            // A proxy or DNS failure is logged and the query dropped; the client gets no reply.
            Log.w("", "dns via host failed: " + e.getMessage());
            return;
        }
        byte[] reply = ArraysKt.plus(header, answer);
        datagramSocket.send(new DatagramPacket(reply, reply.length, inetSocketAddress));
    }

    /**
     * Close errors are swallowed, so the socket is removed from connections even when close fails.
     */
    public final void closeSocket(Socket socket) {
        try {
            socket.close();
        } catch (Throwable t) {
            ResultKt.createFailure(t);
        }
        ((Set) this.connections).remove(socket);
    }

    // Opens a tunnel to host:port with an HTTP CONNECT through the proxy.
    public final Socket connectViaProxy(String host, int port) throws IOException {
        // The host is checked before anything is sent, because it is copied verbatim into the
        // request line and the Host header.
        if (!isValidRequestHost(host)) {
            throw new IOException("invalid host");
        }
        Socket createSocket = ((SocketFactory) this.socketFactory).createSocket();
        try {
            createSocket.setTcpNoDelay(true);
            // The connect waits up to 10 s; the 15 s read timeout then limits how long the proxy
            // may take to reply during the handshake.
            createSocket.connect((InetSocketAddress) this.proxyAddress, 10000);
            createSocket.setSoTimeout(15000);
            String target = host;
            // IPv6 literals get brackets so the port separator is unambiguous: host 2001:db8::1
            // with port 443 gives [2001:db8::1]:443.
            if (StringsKt.contains(target, ':', false)) {
                target = "[" + target + ']';
            }
            target = target + ':' + port;
            String user = (String) this.proxyUser;
            String password;
            String authHeader;
            // Credentials are sent only when both user and password are non-null. Flag 2 is
            // Base64.NO_WRAP, which keeps the header on one line.
            if (user != null && (password = (String) this.proxyPassword) != null) {
                byte[] credentials = (user + ':' + password).getBytes(Charsets.UTF_8);
                Intrinsics.checkNotNullExpressionValue(credentials, "getBytes(...)");
                authHeader = "Proxy-Authorization: Basic " + Base64.encodeToString(credentials, 2) + "\r\n";
            } else {
                authHeader = "";
            }
            OutputStream outputStream = createSocket.getOutputStream();
            StringBuilder sb = new StringBuilder("CONNECT ");
            sb.append(target);
            sb.append(" HTTP/1.1\r\nHost: ");
            sb.append(target);
            sb.append("\r\n");
            sb.append(authHeader);
            sb.append("\r\n");
            // Any character outside ISO-8859-1 is replaced by '?' by String.getBytes.
            byte[] request = sb.toString().getBytes(Charsets.ISO_8859_1);
            Intrinsics.checkNotNullExpressionValue(request, "getBytes(...)");
            outputStream.write(request);
            createSocket.getOutputStream().flush();
            InputStream inputStream = createSocket.getInputStream();
            Intrinsics.checkNotNull(inputStream);
            String statusLine = readLine(inputStream);
            // Success needs a status line that starts with HTTP/ and contains " 200" anywhere,
            // such as "HTTP/1.1 200 Connection established". Anything else becomes an IOException
            // that carries the line.
            if (!StringsKt.startsWith(statusLine, "HTTP/", false) || !StringsKt.contains(statusLine, " 200", false)) {
                throw new IOException("proxy said: ".concat(statusLine));
            }
            // skip the remaining response headers
            do {
            } while (readLine(inputStream).length() > 0);
            // A timeout of 0 means no limit, so an idle tunnel is never cut off by a read timeout.
            // queryDnsOverTcp sets its own limit afterwards.
            createSocket.setSoTimeout(0);
            return createSocket;
        } catch (IOException e) {
            try {
                createSocket.close();
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            throw e;
        }
    }

    // A host placed in the CONNECT line and Host header must not contain spaces or control characters.
    private static boolean isValidRequestHost(String host) {
        if (host == null || host.length() == 0) {
            return false;
        }
        for (int i = 0; i < host.length(); i++) {
            char c = host.charAt(i);
            // Rejects space, every control character below it (including CR and LF, which would
            // end the request line) and DEL. Characters above 127 pass.
            if (c <= ' ' || c == 127) {
                return false;
            }
        }
        return true;
    }

    // DNS over TCP: two-byte length prefix on query and answer.
    public final byte[] queryDnsOverTcp(String host, byte[] query) throws IOException {
        Socket connectViaProxy = connectViaProxy(host, 53);
        try {
            // An 8 s read timeout bounds the whole exchange, replacing the unlimited timeout that
            // connectViaProxy leaves.
            connectViaProxy.setSoTimeout(8000);
            OutputStream outputStream = connectViaProxy.getOutputStream();
            // The length prefix is big-endian over the low 16 bits: a 300-byte query sends 0x01
            // 0x2C.
            outputStream.write(new byte[]{(byte) (query.length >> 8), (byte) query.length});
            outputStream.write(query);
            outputStream.flush();
            InputStream inputStream = connectViaProxy.getInputStream();
            Intrinsics.checkNotNull(inputStream);
            byte[] lengthPrefix = readFully(inputStream, 2);
            // The answer length is decoded the same way, and readFully then waits for exactly that
            // many bytes or throws.
            return readFully(inputStream, (lengthPrefix[1] & 255) | ((lengthPrefix[0] & 255) << 8));
        } finally {
            // Each query uses a fresh tunnel, which is closed whether the exchange succeeded or
            // threw.
            try {
                connectViaProxy.close();
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
        }
    }

    /**
     * Copies in 32 KiB chunks until EOF or until running is false. The flag is tested only between
     * reads, so clearing it does not interrupt a read that is already blocked. Each chunk is
     * written and flushed before being added to the counter, so a chunk whose write fails is not
     * counted. Read and write errors propagate to the caller.
     */
    public final void pipeStream(BufferedInputStream bufferedInputStream, OutputStream outputStream, AtomicLong atomicLong) throws IOException {
        byte[] buffer = new byte[32768];
        while (((AtomicBoolean) this.running).get()) {
            int read = bufferedInputStream.read(buffer);
            if (read < 0) {
                return;
            }
            outputStream.write(buffer, 0, read);
            outputStream.flush();
            atomicLong.addAndGet((long) read);
        }
    }

    // SOCKS5 session: CONNECT is tunnelled through the proxy, UDP ASSOCIATE opens a local datagram relay.
    public final void handleClient(Socket socket) throws IOException, InterruptedException {
        socket.setTcpNoDelay(true);
        BufferedInputStream bufferedInputStream = new BufferedInputStream(socket.getInputStream(), 8192);
        OutputStream outputStream = socket.getOutputStream();
        // Greeting: version byte 5, then a method count and that many method bytes, which are read
        // and ignored. The reply always picks method 0, no authentication.
        if (bufferedInputStream.read() != 5) {
            return;
        }
        readFully(bufferedInputStream, bufferedInputStream.read());
        outputStream.write(new byte[]{5, 0});
        outputStream.flush();
        // Request header: version, command, reserved byte, address type. The address and port
        // follow, in the same layouts that forwardDnsPacket parses.
        byte[] request = readFully(bufferedInputStream, 4);
        int command = request[1];
        int addressType = request[3];
        String hostAddress;
        if (addressType == 1) {
            hostAddress = InetAddress.getByAddress(readFully(bufferedInputStream, 4)).getHostAddress();
            Intrinsics.checkNotNull(hostAddress);
        } else if (addressType == 3) {
            // Domain form: one length byte followed by that many ASCII bytes. The name stays as
            // text and goes unresolved into the CONNECT request.
            hostAddress = new String(readFully(bufferedInputStream, readFully(bufferedInputStream, 1)[0] & 255), Charsets.US_ASCII);
        } else if (addressType != 4) {
            writeReply(outputStream, 8);
            return;
        } else {
            hostAddress = InetAddress.getByAddress(readFully(bufferedInputStream, 16)).getHostAddress();
            Intrinsics.checkNotNull(hostAddress);
        }
        byte[] portBytes = readFully(bufferedInputStream, 2);
        // Big-endian port: bytes 0x01 0xBB give 443.
        int port = ((portBytes[1] & 255) | ((portBytes[0] & 255) << 8));
        if (command == 1) {
            Socket upstream;
            try {
                upstream = connectViaProxy(hostAddress, port);
            } catch (IOException e) {
                writeReply(outputStream, 5);
                return;
            }
            ((Set) this.connections).add(upstream);
            writeReply(outputStream, 0);
            BufferedInputStream upstreamInput = new BufferedInputStream(upstream.getInputStream(), 16384);
            OutputStream upstreamOutput = upstream.getOutputStream();
            // StreamRelayTask receives the client input, the upstream output and the upstream
            // socket. Meanwhile the current thread copies upstream to the client and counts those
            // bytes in downloadBytes.
            Thread thread = new Thread(new StreamRelayTask(this, bufferedInputStream, upstreamOutput, upstream), "solnorex-relay-up");
            thread.setDaemon(true);
            thread.start();
            try {
                pipeStream(upstreamInput, outputStream, (AtomicLong) this.downloadBytes);
            } catch (Throwable t) {
                ResultKt.createFailure(t);
            }
            // Closing both sockets once the download side ends also makes reads still blocked on
            // them fail. join waits at most 500 ms, so the session does not hang on the other
            // thread.
            closeSocket(upstream);
            closeSocket(socket);
            thread.join(500);
        } else if (command != 3) {
            // Any command other than CONNECT (1) and UDP ASSOCIATE (3), such as BIND (2), gets
            // code 7.
            writeReply(outputStream, 7);
        } else {
            InetAddress bindAddress = (InetAddress) this.localAddress;
            DatagramSocket datagramSocket = new DatagramSocket(new InetSocketAddress(bindAddress, 0));
            try {
                byte[] address = bindAddress.getAddress();
                Intrinsics.checkNotNull(address);
                outputStream.write(ArraysKt.plus(ArraysKt.plus(new byte[]{5, 0, 0, 1}, address),
                        new byte[]{(byte) (datagramSocket.getLocalPort() >> 8), (byte) datagramSocket.getLocalPort()}));
                outputStream.flush();
                Thread thread2 = new Thread(new NetworkTask(5, this, datagramSocket), "solnorex-relay-udp");
                thread2.setDaemon(true);
                thread2.start();
                // the association lasts until the control connection closes
                do {
                } while (bufferedInputStream.read() != -1);
            } finally {
                try {
                    // When the control connection ends, whether by EOF or a read error, the
                    // datagram socket is closed and its port released.
                    datagramSocket.close();
                } catch (Throwable t) {
                    ResultKt.createFailure(t);
                }
            }
        }
    }
}

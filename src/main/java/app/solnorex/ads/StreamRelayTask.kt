/*
 * Runs one leg of a relay, with kind choosing what the loosely typed fields hold: a ProxyServer
 * copy to a socket, a Socks5Relay stream copy, or one forwarded DNS datagram. The fields must be
 * built to match kind, because run casts them and a mismatch throws ClassCastException.
 */
package app.solnorex.ads

import java.io.BufferedInputStream
import java.io.Closeable
import java.io.IOException
import java.io.OutputStream
import java.net.DatagramPacket
import java.net.DatagramSocket
import java.net.InetSocketAddress
import java.net.Socket

class StreamRelayTask(
    @JvmField val source: Any,
    @JvmField val input: Closeable,
    @JvmField val socket: Any,
    @JvmField val output: Any,
    @JvmField val kind: Int
) : Runnable {
    /**
     * Builds kind 1; kinds 0 and 2 come only from the primary constructor.
     */
    constructor(
        relay: Socks5Relay,
        input: BufferedInputStream,
        out: OutputStream,
        sock: Socket
    ) : this(relay, input, sock, out, 1)

    override fun run() {
        when (kind) {
            0 -> {
                val proxy = source as ProxyServer
                val input = this.input as BufferedInputStream
                val socket = this.socket as Socket
                val client = output as PeerInfo
                try {
                    proxy.pipe(input, socket.getOutputStream(), 0x7FFFFFFFFFFFFFFFL, client, true)
                } catch (ignored: IOException) {
                    // The output side is shut down below.
                } catch (throwable: Throwable) {
                    // Other errors still half-close the socket before propagating, so the far end
                    // sees end of stream either way.
                    runCatching { socket.shutdownOutput() }
                    throw throwable
                }
                runCatching { socket.shutdownOutput() }
            }

            1 -> {
                val relay = source as Socks5Relay
                val input = this.input as BufferedInputStream
                val output = this.output as OutputStream
                val socket = this.socket as Socket
                // Any failure in the copy is ignored. The output is then shut down so the peer
                // sees end of stream while the opposite direction can keep running.
                runCatching { relay.pipeStream(input, output, relay.uploadBytes) }
                runCatching { socket.shutdownOutput() }
            }

            else -> {
                val relay = source as Socks5Relay
                val input = this.input as DatagramSocket
                val packet = this.socket as DatagramPacket
                val output = this.output as ByteArray
                runCatching {
                    // The received packet's sender address is passed along with the bytes, and any
                    // failure is dropped.
                    relay.forwardDnsPacket(
                        input,
                        packet.socketAddress as InetSocketAddress,
                        output
                    )
                }
            }
        }
    }
}

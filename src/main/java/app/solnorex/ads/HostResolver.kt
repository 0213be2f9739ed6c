package app.solnorex.ads

import android.net.Network
import java.net.InetAddress

/**
 * Resolves host names for ProxyServer. Kind 1 asks the DNS of [network] (the upstream VPN) when one
 * is known, so a name resolves on the network its socket goes out on; otherwise, and for any other
 * kind, the system resolver answers.
 */
class HostResolver(@JvmField val kind: Int, @JvmField val network: Network?) {

    fun resolve(host: String): Array<InetAddress> =
        (if (kind == 1) network?.getAllByName(host) else null) ?: InetAddress.getAllByName(host)
}

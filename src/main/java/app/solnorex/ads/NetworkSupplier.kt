package app.solnorex.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import app.solnorex.ProxyService
import app.solnorex.TunnelService
import java.net.Socket

/**
 * Kind 0 reports whether the active network is a VPN, kind 1 creates a socket
 * on the [Network] in [target] (or a plain one), kind 2 returns the
 * ConnectivityManager of the [TunnelService] in [target].
 */
class NetworkSupplier : () -> Any? {

    /**
     * A ConnectivityManager for kind 0, a Network for kind 1, a TunnelService for kind 2.
     */
    val target: Any?

    val kind: Int

    constructor(kind: Int, target: Any?) {
        this.kind = kind
        this.target = target
    }

    /** Kind 0 over the given ConnectivityManager. */
    constructor(connectivityManager: ConnectivityManager, service: ProxyService) {
        this.kind = 0
        this.target = connectivityManager
    }

    override fun invoke(): Any? {
        // Kind 1 falls back to an unbound Socket when target is null. Any kind other than 0 or 1
        // is handled as kind 2.
        if (kind != 0) return if (kind == 1) (target as Network?)?.socketFactory?.createSocket() ?: Socket() else (target as TunnelService).getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        val cm = target as ConnectivityManager
        // No active network counts as not a VPN.
        val activeNetwork = cm.activeNetwork ?: return false
        val nc = try { cm.getNetworkCapabilities(activeNetwork) } catch (e: Throwable) { null }
        return nc != null && nc.hasTransport(NetworkCapabilities.TRANSPORT_VPN)
    }
}

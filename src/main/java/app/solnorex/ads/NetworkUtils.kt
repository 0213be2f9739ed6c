/*
 * Finds local IPv4 addresses this device can serve on and inspects any VPN network.
 * listLocalAddresses gathers site-local IPv4 addresses of interfaces that are up, minus those on
 * upstream internet networks. getInterfacesForMode and findHotspotAddress then filter or reorder
 * that list by interface-name prefix. getActiveVpnState separately picks a VPN network, judges
 * whether it routes all traffic and tries to name the package that owns it.
 */
package app.solnorex.ads

import android.content.Context
import android.net.ConnectivityManager
import android.net.Network
import android.os.Build
import java.net.Inet4Address
import java.net.Inet6Address
import java.net.NetworkInterface
import java.util.Locale
import java.util.regex.Pattern

object NetworkUtils {

    /**
     * These prefixes are matched against the raw interface name with startsWith, so "wlan" takes
     * both wlan0 and wlan1.
     */
    @JvmField
    val hotspotInterfaces = listOf("ap", "swlan", "wlan", "softap", "wifi-ap")

    @JvmField
    val proxyPorts =
        intArrayOf(11029, 1080, 10809, 10808, 12334, 2080, 7890, 7891, 8080, 8118, 1081, 2081, 8180)

    /**
     * Every port listed for a package here also appears in proxyPorts.
     */
    @JvmField
    val proxyApps = mapOf(
        "com.rostamvpn.android" to intArrayOf(1080),
        "app.biubiuvpn.biubiuvpn" to intArrayOf(11029),
        "com.v2ray.ang" to intArrayOf(10809, 10808),
        "app.hiddify.com" to intArrayOf(12334),
        "moe.nb4a" to intArrayOf(2080),
        "io.nekohasekai.sfa" to intArrayOf(2080),
        "com.github.kr328.clash" to intArrayOf(7890, 7891),
        "com.github.metacubex.clash.meta" to intArrayOf(7890, 7891),
    )

    @JvmStatic
    fun getInterfacesForMode(context: Context, mode: String): List<IfaceAddr> {
        val all = listLocalAddresses(context)
        val wanted: List<String> = when (mode) {
            "p2p" -> listOf("p2p", "direct")
            "usb" -> listOf("usb", "rndis", "ncm")
            else -> hotspotInterfaces
        }
        val primary = all.filter { addr ->
            wanted.any { addr.iface.startsWith(it) }
        }
        val rest = all.filterNot { primary.contains(it) }
        // The p2p and usb modes return only matching addresses. Any other mode puts hotspot-prefix
        // matches first and the rest after them, each group in listing order. For example, wlan1
        // and eth0 give wlan1 then eth0.
        return when (mode) {
            "usb", "p2p" -> primary
            else -> primary + rest
        }
    }

    @JvmStatic
    fun findHotspotAddress(context: Context): IfaceAddr? {
        // Returns null when no listed address has a hotspot prefix.
        return listLocalAddresses(context).firstOrNull { addr ->
            hotspotInterfaces.any { addr.iface.startsWith(it) }
        }
    }

    @JvmStatic
    fun listLocalAddresses(context: Context): ArrayList<IfaceAddr> {
        val cm = context.getSystemService("connectivity") as ConnectivityManager
        @Suppress("DEPRECATION")
        val networks = runCatching { cm.allNetworks }.getOrNull() ?: emptyArray()
        // Interfaces of non-VPN networks with internet access are left out of the result.
        val vpnIfaces = networks.mapNotNull { network ->
            val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull()
            if (caps == null) {
                return@mapNotNull null
            }
            if (caps.hasTransport(4) || !caps.hasCapability(12)) {
                return@mapNotNull null
            }
            runCatching { cm.getLinkProperties(network) }.getOrNull()?.interfaceName
        }
        val excluded = vpnIfaces.toSet()
        val result = ArrayList<IfaceAddr>()
        try {
            NetworkInterface.getNetworkInterfaces()?.toList()?.forEach { nic ->
                if (!nic.isUp) {
                    return@forEach
                }
                // The lowercased name is used only for the skip check; the stored entry keeps the
                // original name.
                val name = nic.name.lowercase(Locale.ROOT)
                when {
                    name.startsWith("lo") || name.startsWith("tun") || name.startsWith("tap") ||
                        name.startsWith("rmnet") || name.startsWith("ccmni") ||
                        name.startsWith("dummy") || name.startsWith("sit") -> {
                        return@forEach
                    }
                }
                nic.interfaceAddresses.forEach { addr ->
                    val inet = addr.address
                    // Only site-local IPv4 addresses (10/8, 172.16/12, 192.168/16) are kept, so
                    // IPv6 and public addresses are dropped.
                    if (inet is Inet4Address && inet.isSiteLocalAddress) {
                        val ip = inet.hostAddress ?: return@forEach
                        result += IfaceAddr(nic.name, ip)
                    }
                }
            }
        } catch (e: Exception) {
            // Failures while listing interfaces leave the result as collected so far.
        }
        // For example, if wlan0 carries the upstream Wi-Fi with internet, its addresses are
        // removed, while a hotspot on another interface stays.
        return result.filterTo(ArrayList()) { it.iface !in excluded }
    }

    @JvmStatic
    fun getActiveVpnState(context: Context): VpnState? {
        val cm = context.getSystemService("connectivity") as ConnectivityManager
        // The active network is used only if it is a VPN; otherwise the first VPN among all
        // networks is taken.
        val appVpnNetwork = cm.activeNetwork?.takeIf { isVpnNetwork(cm, it) }
        @Suppress("DEPRECATION")
        val systemVpnNetwork = appVpnNetwork
            ?: runCatching { cm.allNetworks.toList() }.getOrDefault(emptyList())
                .firstOrNull { isVpnNetwork(cm, it) }
        if (systemVpnNetwork == null) {
            return null
        }
        // Full tunnel: IPv4 and IPv6 default routes and no throw routes.
        val systemVpnIsFullTunnel = if (appVpnNetwork != null) {
            val linkProperties = runCatching { cm.getLinkProperties(systemVpnNetwork) }.getOrNull()
            val routes = linkProperties?.routes.orEmpty()
            val hasIpv4DefaultRoute = routes.any { route ->
                route.destination.prefixLength == 0 &&
                    route.destination.address is Inet4Address
            }
            val hasIpv6DefaultRoute = routes.any { route ->
                route.destination.prefixLength == 0 &&
                    route.destination.address is Inet6Address
            }
            // Throw routes are checked only on Android 13 and later, so earlier versions never
            // fail on this ground.
            val excludesCellularTransports = Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU &&
                routes.any { route -> route.type == 9 }
            hasIpv4DefaultRoute && hasIpv6DefaultRoute && !excludesCellularTransports
        } else {
            false
        }
        val ownerPkg =
            run {
                // On Android 11 and later this prefers the owner uid from the capabilities, taking
                // the first package with that uid. A uid of -1 or 0 falls through to the older
                // extraInfo path.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.R) {
                    val vpnUid =
                        runCatching { cm.getNetworkCapabilities(systemVpnNetwork)?.ownerUid }.getOrNull() ?: -1
                    if (vpnUid > 0) {
                        runCatching {
                            context.packageManager.getPackagesForUid(vpnUid)?.firstOrNull()
                        }.getOrNull()?.let { return@run it }
                    }
                }
                @Suppress("DEPRECATION")
                val pkg = runCatching { cm.getNetworkInfo(systemVpnNetwork)?.extraInfo }
                    .getOrNull()
                    ?.takeIf { it.startsWith("VPN:") }
                    ?.removePrefix("VPN:")
                // The extraInfo fallback needs a "VPN:" prefix and a non-blank rest made only of
                // letters, digits, underscores and dots; anything else gives null.
                pkg?.takeIf { it.isNotBlank() && Pattern.compile("[A-Za-z0-9_.]+").matcher(it).matches() }
            }
        return VpnState(systemVpnNetwork, appVpnNetwork != null, systemVpnIsFullTunnel, ownerPkg)
    }

    @JvmStatic
    fun isVpnNetwork(cm: ConnectivityManager, network: Network): Boolean {
        // A network whose capabilities can't be read counts as not a VPN.
        val caps = runCatching { cm.getNetworkCapabilities(network) }.getOrNull() ?: return false
        return caps.hasTransport(4)
    }
}

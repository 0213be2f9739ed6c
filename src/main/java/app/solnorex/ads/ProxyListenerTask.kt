/*
 * Starts the local sharing proxy in two posted stages. Kind 0 probes loopback ports for an HTTP
 * CONNECT or SOCKS5 proxy when no endpoint was given, then posts kind 1 to service.handler with
 * the result. Kind 1 checks the session generation, picks the sharing interface address and its
 * matching non-VPN network, starts ProxyServer, then registers network callbacks, locks and a
 * broadcast receiver. State is shared through ProxyService's static fields (starting, ready,
 * running, pending, session, messages) and fields on the service instance. Kind 1 stops early when
 * the generation is stale, when neither a VPN nor an upstream proxy is present, when no sharing
 * address exists, or when the server fails to start.
 */
package app.solnorex.ads

import android.app.NotificationManager
import android.content.Context
import android.content.IntentFilter
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.wifi.WifiManager
import android.net.wifi.p2p.WifiP2pManager
import android.os.Build
import android.os.PowerManager
import android.os.SystemClock
import android.util.Base64
import android.util.Log
import android.util.Pair
import app.solnorex.ProxyService
import app.solnorex.R
import app.solnorex.TunnelService
import java.io.BufferedReader
import java.io.InputStreamReader
import java.net.InetSocketAddress
import java.net.Socket
import java.security.SecureRandom

/**
 * Both kinds share this constructor; the two public constructors differ only in parameter order,
 * and that order selects the kind.
 */
class ProxyListenerTask private constructor(
    val kind: Int,
    val generation: Int,
    val service: ProxyService,
    val netInfo: VpnState?,
    val settings: AppPrefs,
    val auth: Pair<*, *>?,
    val endpoint: ProxyEndpoint?
) : Runnable {

    /** Kind 1: starts the listener if [generation] still matches the service's current session. */
    constructor(
        generation: Int, service: ProxyService, netInfo: VpnState?, settings: AppPrefs,
        auth: Pair<*, *>?, endpoint: ProxyEndpoint?
    ) : this(1, generation, service, netInfo, settings, auth, endpoint)

    /** Kind 0: looks for a local upstream proxy when [endpoint] is null, then posts the kind 1 task. */
    constructor(
        endpoint: ProxyEndpoint?, netInfo: VpnState?, service: ProxyService, generation: Int,
        settings: AppPrefs, auth: Pair<*, *>?
    ) : this(0, generation, service, netInfo, settings, auth, endpoint)

    /**
     * Kind 0 looks up a local upstream proxy, kind 1 starts the proxy listener.
     */
    override fun run() {
        if (    kind == 0) {
            var localEndpoint = endpoint
            if (localEndpoint == null) {
                val pkg = netInfo?.ownerPackage
                // Ports listed for the VPN owner's package come first; a null package or one
                // missing from proxyApps gives an empty list.
                val known = pkg?.let { NetworkUtils.proxyApps[it] } ?: intArrayOf()
                // Generic ports follow without repeats, e.g. known [7, 9] and proxyPorts [9, 5]
                // give candidates [7, 9, 5].
                val extra = NetworkUtils.proxyPorts.filterNot { port -> known.any { it == port } }
                val candidates = known + extra.toIntArray()
                localEndpoint = null
                // Each port is tried as HTTP CONNECT and then as SOCKS5, and the first success
                // wins, with the second ProxyEndpoint argument marking SOCKS; if none answer,
                // localEndpoint stays null.
                for (port in candidates) {
                    val addr = InetSocketAddress("127.0.0.1", port)
                    if (probeHttpConnect(addr)) { localEndpoint = ProxyEndpoint(addr, false); break }
                    if (probeSocks5(addr))      { localEndpoint = ProxyEndpoint(addr, true);  break }
                }
            }
            // The unchanged generation is handed on so kind 1 can compare it with sessionCounter.
            service.handler.post(ProxyListenerTask(generation, service, netInfo, settings, auth, localEndpoint))
            return
        }

        // A task from an older session, or one arriving after starting was cleared, is dropped;
        // clearing starting here makes any second kind 1 task for the same session also return.
        if (generation != service.sessionCounter || !ProxyService.starting) return
        ProxyService.starting = false
        val upstreamNetwork = netInfo?.network
        val cm = service.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // Only the first interface address for the current mode is used; a null address leads to
        // the pending branch below.
        val ifaceAddr = NetworkUtils.getInterfacesForMode(service, service.mode).firstOrNull()
        val address = ifaceAddr?.addr
        service.sharingAddress = address
        val listenNetwork = ifaceAddr?.let {
            // The listen network is the first non-VPN network whose interface name equals the
            // chosen interface; a failed capability lookup does not exclude a network, and a
            // failed link-properties lookup gives a null name.
            cm.allNetworks.firstOrNull { nw ->
                val nc = try { cm.getNetworkCapabilities(nw) } catch (e: Throwable) { null }
                if (nc?.hasTransport(NetworkCapabilities.TRANSPORT_VPN) == true) return@firstOrNull false
                val lp = try { cm.getLinkProperties(nw) } catch (e: Throwable) { null }
                lp?.interfaceName == ifaceAddr.iface
            }
        }
        service.boundNetwork = listenNetwork
        if (listenNetwork != null) {
            // Binding the process sends this app's new sockets over that network by default; a
            // failure is ignored and default routing stays.
            runCatching { cm.bindProcessToNetwork(listenNetwork) }
        }
        // A missing "chain" pref is read as an empty string, so ready then depends only on
        // tunnelActive.
        ProxyService.ready = TunnelService.tunnelActive ||
                LinkCodec.parseProxyUrl(settings.prefs.getString("chain", "") ?: "") != null
        ProxyService.chain = endpoint
        ProxyService.statusCheck = NetworkSupplier(cm, service)
        ProxyService.lastStatusCheckAt = 0
        val md = AppPrefs.detectTransport(service)
        Log.d("SolnoRex", "mode=$md bindAddr=$address listenNet=${service.boundNetwork} chain=$endpoint forced=" +
                "${ProxyService.ready} covered=${
                netInfo?.covered} inboundBlocked=${
                netInfo?.inboundBlocked} owner=${
                netInfo?.ownerPackage}")
        // A null netInfo counts as not covered, so with no upstream endpoint the service records
        // an error and stops.
        if (netInfo?.covered != true && endpoint == null) {
            ProxyService.errorMessage = StatusMessage(null, R.string.muncs_proxy)
            ProxyService.starting = false
            service.stopSelf()
            return
        }
        if (address == null) {
            ProxyService.pending = true; ProxyService.running = false
            ProxyService.statusMessage = StatusMessage(null,
                if (service.mode == "hotspot") R.string.leap_hotspot else R.string.parent_usb)
            Log.w("SolnoRex", "no sharing address for mode=${service.mode}: listener not started")
            AddressClassifier.lastInterfaceScan = 0L
            (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
                .notify(1, service.buildNotification())
            // Removing before posting keeps a single pending watchdog run, due in 2 seconds, while
            // the service waits for an address.
            service.handler.removeCallbacks(service.watchdog)
            service.handler.postDelayed(service.watchdog, 2000)
            return
        }
        ProxyService.pending = false
        ProxyService.statusMessage = null
        AddressClassifier.lastInterfaceScan = 0L
        val rb = ByteArray(16).also { SecureRandom().nextBytes(it) }
        // 16 random bytes encoded URL-safe without padding or wrapping give a 22-character token.
        ProxyService.pageToken = Base64.encodeToString(rb, Base64.NO_PADDING or Base64.URL_SAFE or Base64.NO_WRAP)
        // The port defaults to 8181; the auth pair's two values pass through as strings, or null
        // when auth is null. The resolver and socket supplier both use upstreamNetwork, so with no
        // network they fall back to a plain Socket.
        val session = ProxyServer(
            settings.prefs.getInt("port", 8181), auth?.first as String?, auth?.second as String?,
            HostResolver(1, upstreamNetwork),
            NetworkSupplier(1, upstreamNetwork),
            address, PendingProxyProvider(),
            ProxyConfigProvider(
                address,
                service, settings, auth))
        try {
            session.start()
        } catch (e: Exception) {
            // Only Exception is caught; the half-started server is stopped before the error is set
            // and the service stops.
            session.stop()
            ProxyService.errorMessage = StatusMessage(null, R.string.teaches_could)
            service.stopSelf(); return
        }
        ProxyService.session = session
        ProxyService.running = true
        ProxyService.timestamp = SystemClock.elapsedRealtime()
        (service.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager)
            .notify(1, service.buildNotification())

        val req = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_VPN)
            .removeCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
            .build()
        // The VPN callback is registered only when there is an upstream network, and its failure
        // is ignored; networkCallbackRegistered records only the Wi-Fi registration below.
        if (upstreamNetwork != null) {
            runCatching {
                cm.registerNetworkCallback(req, service.networkCallback)
            }
        }

        val wifiReq = NetworkRequest.Builder()
            .addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            .build()
        service.networkCallbackRegistered = runCatching { cm.registerNetworkCallback(wifiReq, service.wifiCallback) }.isSuccess
        service.handler.postDelayed(service.watchdog, 2000)

        val pm = service.getSystemService("power") as PowerManager //POWER_SERVICE
        // acquire() with no argument holds the wake lock with no timeout; the Wi-Fi lock is stored
        // even if its acquire fails.
        service.wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "solnorex:proxy").apply { acquire() }
        val wm = service.applicationContext.getSystemService("wifi") as WifiManager //WIFI_SERVICE
        service.wifiLock = wm.createWifiLock(WifiManager.WIFI_MODE_FULL_HIGH_PERF, "solnorex:share").apply {
            runCatching { acquire() }
        }

        val filter = IntentFilter().apply {
            addAction("android.net.wifi.WIFI_AP_STATE_CHANGED")
            addAction(WifiP2pManager.WIFI_P2P_STATE_CHANGED_ACTION)
            addAction(WifiManager.WIFI_STATE_CHANGED_ACTION)
        }
        // The flagged registerReceiver overload is used from API 33; older versions use the
        // two-argument call.
        if (Build.VERSION.SDK_INT >= 33)
            service.registerReceiver(service.receiver, filter, Context.RECEIVER_NOT_EXPORTED)
        else
            service.registerReceiver(service.receiver, filter)
    }
    /** True if an HTTP CONNECT through [addr] returns a status line containing " 2". */

    private fun probeHttpConnect(addr: InetSocketAddress): Boolean {
        return try {
            Socket().use { s ->
                s.tcpNoDelay = true
                // The connect timeout is 400 ms and each read waits up to 900 ms; any exception,
                // timeouts included, yields false.
                s.connect(addr, 400)
                s.soTimeout = 900
                s.getOutputStream().write(
                    "CONNECT example.com:443 HTTP/1.1\r\nHost: example.com:443\r\n\r\n".toByteArray(Charsets.US_ASCII))
                val line = BufferedReader(InputStreamReader(s.getInputStream())).readLine() ?: ""
                // E.g. "HTTP/1.1 200 Connection established" passes, and "HTTP/1.1 407 Proxy
                // Authentication Required" fails.
                line.startsWith("HTTP/") && line.contains(" 2")
            }
        } catch (e: Exception) {
            false
        }
    }

    /** True if a SOCKS5 no-auth greeting to [addr] gets a byte-correct reply. */
    private fun probeSocks5(addr: InetSocketAddress): Boolean {
        return try {
            Socket().use { s ->
                s.tcpNoDelay = true
                s.connect(addr, 400)
                s.soTimeout = 900
                // The greeting is version 5 offering one method, method 0; the reply must be
                // version 5 choosing method 0, so a reply of 5 and 0xFF fails. The loop reads
                // until both bytes arrive or the stream ends.
                s.getOutputStream().write(byteArrayOf(5, 1, 0))
                val reply = ByteArray(2)
                var n = 0
                while (n < 2) { val r = s.getInputStream().read(reply, n, 2 - n); if (r < 0) break; n += r }
                n == 2 && reply[0] == 5.toByte() && reply[1] == 0.toByte()
            }
        } catch (e: Exception) {
            false
        }
    }
}

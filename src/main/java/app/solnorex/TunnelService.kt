package app.solnorex

import app.solnorex.ads.StatusMessage

import app.solnorex.network.SwitchingNetworkCallback

import app.solnorex.ads.ActionRunnable
import app.solnorex.ads.AppPrefs
import app.solnorex.ads.ConnectParams
import app.solnorex.ads.DeferredTask
import app.solnorex.ads.NetworkSupplier
import app.solnorex.ads.NetworkTask
import app.solnorex.ads.ProxyEndpoint
import app.solnorex.ads.SessionInfo
import app.solnorex.ads.LinkCodec
import app.solnorex.ads.Socks5Relay
import app.solnorex.ads.TunnelConfig
import app.solnorex.ads.TunnelTask

import android.app.Notification
import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkCapabilities
import android.net.NetworkRequest
import android.net.VpnService
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.util.Log

import hev.htproxy.TProxyService

import java.net.Inet4Address
import java.net.InetAddress
import java.net.InetSocketAddress
import java.net.ServerSocket
import java.util.regex.Pattern

import javax.net.SocketFactory

import org.json.JSONArray
import org.json.JSONObject

class TunnelService : VpnService() {
    var vpnInterface: ParcelFileDescriptor? = null
    var relaySession: Socks5Relay? = null

    @Volatile @JvmField var activeNetwork: Network? = null
    var networkCallbackRegistered = false

    val mainHandler = Handler(Looper.getMainLooper())

    val connectivityManagerProvider = lazy(NetworkSupplier(2, this))
    val connectivityManager: ConnectivityManager
        get() = connectivityManagerProvider.value as ConnectivityManager

    /**
     * NOT_VPN keeps this service's own tunnel from being chosen as the underlying network.
     */
    val networkRequest = NetworkRequest.Builder()
        .addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
        .addCapability(NetworkCapabilities.NET_CAPABILITY_NOT_VPN)
        .build()

    val networkCallback: SwitchingNetworkCallback = SwitchingNetworkCallback(1, this)

    val checkTask = DeferredTask(this, 0)
    val notificationTask = DeferredTask(this, 1)

    companion object {
        @JvmField @Volatile var tunnelActive = false
        @JvmField @Volatile var startPending = false
        @JvmField @Volatile var lastConnectionResult: Boolean? = null
        @JvmField @Volatile var lastError: StatusMessage? = null
        @JvmField @Volatile var activeLabel: String? = null
        @JvmField @Volatile var xrayConfig: String? = null

        // Local endpoints: Xray's HTTP share inbound and the relay listener.
        @JvmField val httpEndpoint = ProxyEndpoint(
            InetSocketAddress.createUnresolved("127.0.0.1", 18181), false
        )
        @JvmField val socksEndpoint = ProxyEndpoint(
            InetSocketAddress.createUnresolved("127.0.0.1", 10810), true
        )

        /**
         * Reads the server host of an Xray outbound: the first vnext/servers address, or else the
         * host of the first WireGuard peer endpoint.
         *
         * @param outbound The outbound configuration.
         * @return The server host, or null if none is set.
         */
        @JvmStatic
        fun extractServerAddress(outbound: JSONObject): String? {
            val settings = outbound.optJSONObject("settings") ?: return null
            // vnext is checked before servers, and only the first entry of each array is read. An
            // empty address counts as unset.
            for (key in listOf("vnext", "servers")) {
                val address = settings.optJSONArray(key)
                    ?.optJSONObject(0)
                    ?.optString("address")
                    ?.takeIf { it.isNotEmpty() }
                if (address != null) return address
            }
            val peers = settings.optJSONArray("peers") ?: return null
            val peer = peers.optJSONObject(0) ?: return null
            // This is reached only when neither vnext nor servers gives an address.
            return TunnelConfig.parseIpv6Host(peer.optString("endpoint"))
        }
    }

    public override fun attachBaseContext(base: Context) {
        super.attachBaseContext(LinkCodec.applyLocaleAndTheme(base))
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        when (intent?.action) {
            "app.solnorex.TUNNEL_START" -> startTunnel(null)
            "app.solnorex.TUNNEL_JOIN" -> startTunnel(
                ConnectParams(
                    host = intent!!.getStringExtra("host") ?: "",
                    port = intent.getIntExtra("port", 8181),
                    user = intent.getStringExtra("user")?.takeIf { it.isNotEmpty() },
                    pass = intent.getStringExtra("pass")?.takeIf { it.isNotEmpty() },
                )
            )
            "app.solnorex.TUNNEL_STOP" -> {
                stopTunnel()
                stopSelf()
            }
            else -> {
                // No known action (always-on VPN or a system restart): relaunch from the stored link.
                if (!tunnelActive && !startPending) {
                    // An empty stored link means nothing to restart, so the service stops instead.
                    val hasLink = AppPrefs.cache.instance(this@TunnelService).readSecret("tunnel_link").isNotEmpty()
                    if (hasLink) {
                        Log.i("SolnoRex", "started without an action (always-on or system restart)")
                        startTunnel(null)
                    } else {
                        stopSelf()
                    }
                }
            }
        }
        // START_NOT_STICKY
        return START_NOT_STICKY
    }

    /**
     * Starts the tunnel from [params] or, when null, from the stored share link. Invalid input sets
     * [lastError] and stops the service; otherwise the service goes to the foreground and the tunnel
     * is brought up on a background thread.
     *
     * @param params The connection parameters to join, or null to use the stored link.
     */
    fun startTunnel(params: ConnectParams?) {
        // startPending is set before the worker starts, so repeated start commands return here
        // until stopTunnel clears both flags.
        if (tunnelActive || startPending) return
        lastError = null

        // Subscription metadata of the stored link; stays null when joining.
        var meta: SessionInfo? = null
        val link = AppPrefs.cache.instance(this).readSecret("tunnel_link")
        val json: JSONObject? = if (params == null) LinkCodec.convertToOutbound(link) else null
        if (params == null && json == null) {
            lastError = StatusMessage(null, R.string.error_bad_link)
            stopSelf()
            return
        }
        // The missing-host default "" from the join intent is rejected here, as is any port
        // outside 1..65535.
        if (params != null && (params.host.isEmpty() || params.port !in 1..65535)) {
            lastError = StatusMessage(null, R.string.error_bad_address)
            stopSelf()
            return
        }
        // prepare returns an Intent while user consent is still needed. The tunnel is not started
        // until consent has been given.
        if (prepare(this) != null) {
            lastError = StatusMessage(null, R.string.error_vpn_not_prepared)
            stopSelf()
            return
        }
        val nm = getSystemService(NOTIFICATION_SERVICE) as NotificationManager
        nm.createNotificationChannel(
            NotificationChannel("solnorex_vpn", getString(R.string.channel_name), NotificationManager.IMPORTANCE_LOW)
        )
        // The notification channel must exist before this call, which is why it is created just
        // above.
        startForeground(2, buildNotification(getString(R.string.status_starting)))

        startPending = true
        if (params == null) meta = LinkCodec.parseSubscription(link)
        // Label priority: join host, then subscription name, then the outbound's server host, then
        // "VPN".
        activeLabel = params?.let { "SolnoRex · ${it.host}" }
            ?: meta?.name
            ?: json?.let { extractServerAddress(it) }
            ?: "VPN"

        val worker = Thread(TunnelTask(this, params, json), "solnorex-tunnel").apply { isDaemon = true }
        worker.start()
    }

    /**
     * Builds the Xray config around the outbound [json], checks it and starts Xray.
     *
     * @throws IllegalStateException If the server host cannot be resolved or Xray rejects the config.
     */
    fun startXray(json: JSONObject) {
        val serverHost = extractServerAddress(json)
        // Resolve the server hostname once to an IPv4 address and connect to that literal IP;
        // the original hostname is kept as the TLS server name below.
        val serverIp = if (serverHost != null && !Pattern.compile("[0-9.:a-fA-F\\[\\]]+").matcher(serverHost).matches()) {
            val net = activeNetwork
            val addrs = net?.getAllByName(serverHost) ?: InetAddress.getAllByName(serverHost)
            // Only IPv4 answers are used. A host with only IPv6 records fails here even when it
            // resolves.
            addrs.firstOrNull { it is Inet4Address }?.hostAddress
                ?: error("cannot resolve $serverHost")
        } else {
            null
        }
        // Work on a copy with the hostname replaced by the resolved IP + an SNI pinned to the hostname.
        val configJson = JSONObject(json.toString()).apply {
            put("tag", "proxy")
            if (serverIp != null) {
                // return@apply leaves only the apply block. The "tag" put above has already been
                // applied to the copy.
                val outbound = optJSONObject("settings") ?: return@apply
                val stream = optJSONObject("streamSettings")
                for (arrKey in listOf("vnext", "servers")) {
                    val arr = outbound.optJSONArray(arrKey) ?: continue
                    for (i in 0 until arr.length()) {
                        val server = arr.optJSONObject(i) ?: continue
                        val addr = server.optString("address")
                        if (addr.isEmpty() || Pattern.compile("[0-9.:a-fA-F\\[\\]]+").matcher(addr).matches()) continue
                        // Pin SNI to the original hostname so TLS still verifies the cert name.
                        if (stream != null) {
                            val secKey = when (stream.optString("security")) {
                                "tls" -> "tlsSettings"
                                "reality" -> "realitySettings"
                                else -> null
                            }
                            if (secKey != null) {
                                val secObj = stream.optJSONObject(secKey) ?: JSONObject().also { stream.put(secKey, it) }
                                // An existing serverName is kept. The hostname fills it only when
                                // it is missing or empty.
                                if (secObj.optString("serverName").isEmpty()) secObj.put("serverName", addr)
                            }
                        }
                        server.put("address", serverIp)
                    }
                }
                // WireGuard: peers[].endpoint "host:port".
                val peers = outbound.optJSONArray("peers")
                if (peers != null) for (i in 0 until peers.length()) {
                    val peer = peers.optJSONObject(i) ?: continue
                    val ep = peer.optString("endpoint")
                    val host = TunnelConfig.parseIpv6Host(ep) ?: continue
                    if (Pattern.compile("[0-9.:a-fA-F\\[\\]]+").matcher(host).matches()) continue
                    // The port is whatever follows the last ':', so "wg.example.org:51820" becomes
                    // "<serverIp>:51820".
                    peer.put("endpoint", serverIp + ":" + ep.substringAfterLast(':'))
                }
            }
        }

        // DNS through 8.8.8.8 / 1.1.1.1; queryStrategy keeps answers to IPv4 records.
        val dnsServers = JSONArray().put("8.8.8.8").put("1.1.1.1")
        val config = JSONObject().apply {
            put("log", JSONObject().put("loglevel", "warning"))
            // UseIPv4 fits the IPv4-only server resolution above.
            put("dns", JSONObject().put("servers", dnsServers).put("queryStrategy", "UseIPv4"))
            put("inbounds", JSONArray().apply {
                put(JSONObject().apply {
                    put("tag", "socks-in")
                    put("listen", "127.0.0.1")
                    // This SOCKS inbound is separate from the relay listener on 10810.
                    put("port", 10808)
                    put("protocol", "socks")
                    put("settings", JSONObject().put("auth", "noauth").put("udp", true))
                    put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls").put("quic")))
                })
                put(JSONObject().apply {
                    put("tag", "http-share")
                    put("listen", "127.0.0.1")
                    // This must match httpEndpoint's port.
                    put("port", 18181)
                    put("protocol", "http")
                    put("sniffing", JSONObject().put("enabled", true).put("destOverride", JSONArray().put("http").put("tls")))
                })
            })
            put("outbounds", JSONArray().apply {
                put(configJson) // tag=proxy, resolved IP
                put(JSONObject().put("tag", "direct").put("protocol", "freedom"))
                put(JSONObject().put("tag", "block").put("protocol", "blackhole"))
                // dns-out receives the UDP/53 traffic routed to it by the first rule.
                put(JSONObject().put("tag", "dns-out").put("protocol", "dns"))
            })
            put("routing", JSONObject().apply {
                put("domainStrategy", "AsIs")
                put("rules", JSONArray().apply {
                    // UDP/53 goes to dns-out; the bypass ranges go direct.
                    put(JSONObject().put("type", "field").put("port", 53).put("network", "udp").put("outboundTag", "dns-out"))
                    put(JSONObject().put("type", "field")
                        .put("ip", JSONArray(TunnelConfig.bypassList))
                        .put("outboundTag", "direct"))
                })
            })
        }.toString(2)
        // The config is validated before it is run. Either failure throws with Xray's error text,
        // and runXray is skipped when the test fails.
        LinkCodec.invokeXray("testXray", JSONObject().put("xrayJson", config))
            .takeIf { !it.optBoolean("success") }?.let { error(it.optString("error")) }
        LinkCodec.invokeXray("runXray", JSONObject().put("xrayJson", config))
            .takeIf { !it.optBoolean("success") }?.let { error(it.optString("error")) }
    }

    /**
     * Starts the local relay to the proxy in [params] and its accept loop. Connections go over a
     * non-VPN network whose subnet contains the proxy host, else over [activeNetwork].
     *
     * @param params The proxy host, port and credentials.
     * @throws IllegalStateException If the proxy cannot be reached.
     */
    fun startRelay(params: ConnectParams) {
        val hostAddress = InetAddress.getByName(params.host)
        // Look for a non-VPN network with a link address in the same subnet as the proxy host.
        var chosen: Network? = null
        // The first matching network wins. Networks whose capabilities or link properties cannot
        // be read are skipped.
        networks@ for (network in connectivityManager.allNetworks) {
            val caps = runCatching { connectivityManager.getNetworkCapabilities(network) }.getOrNull()
            if (caps == null || caps.hasTransport(NetworkCapabilities.TRANSPORT_VPN)) continue
            val props = runCatching { connectivityManager.getLinkProperties(network) }.getOrNull() ?: continue
            val linkAddresses = props.linkAddresses
            if (linkAddresses.isNullOrEmpty()) continue
            for (linkAddress in linkAddresses) {
                var prefixLength = linkAddress.prefixLength
                val local = linkAddress.address.address
                val target = hostAddress.address
                // An IPv4 link address (4 bytes) is never compared against an IPv6 proxy host (16
                // bytes), or the other way round.
                if (local.size != target.size) continue
                var i = 0
                var matches = true
                // A prefix length of 0 skips the loop and leaves matches true, so such a link
                // address matches any host of the same family.
                while (i < local.size && prefixLength > 0) {
                    // Per-byte mask for the prefix: a full 255 while 8 or more prefix bits remain,
                    // otherwise the top prefixLength bits. For /20, bytes 0 and 1 use 255, byte 2
                    // uses 0xf0 (255 shl 4, cut to 8 bits), and the loop then ends because
                    // prefixLength drops to -4.
                    val mask = if (prefixLength < 8) 0xff and (255 shl (8 - prefixLength)) else 255
                    if ((local[i].toInt() and mask) != (target[i].toInt() and mask)) {
                        matches = false
                        break
                    }
                    prefixLength -= 8
                    i++
                }
                if (matches) {
                    chosen = network
                    break@networks
                }
            }
        }
        val network = chosen ?: activeNetwork
        val socketFactory = network?.socketFactory ?: SocketFactory.getDefault()
        // activeNetwork keeps its previous value when neither a matching nor an active network
        // exists. In that case sockets use the default factory.
        if (network != null) activeNetwork = network
        val proxyAddr = InetSocketAddress(hostAddress, params.port)
        val session = Socks5Relay(
            proxyAddr,
            params.user,
            params.pass,
            socketFactory,
        )
        // Check that the proxy is reachable before accepting clients.
        try {
            // This opens one test connection and closes it at once. Any failure is reported as
            // unreachable host:port.
            session.connectViaProxy("connectivitycheck.gstatic.com", 80).close()
        } catch (e: Exception) {
            throw IllegalStateException(getString(R.string.proxy_unreachable, params.host + ":" + params.port))
        }
        val listenSocket = ServerSocket().apply {
            reuseAddress = true
            // Port 10810 matches socksEndpoint, and 128 is the accept backlog.
            // A failed bind closes the socket, since no session holds it yet.
            try {
                bind(InetSocketAddress(session.localAddress, 10810), 128)
            } catch (e: Exception) {
                close()
                throw e
            }
        }
        session.listenSocket = listenSocket
        // running must be true before the accept thread starts.
        session.running.set(true)
        val acceptThread = Thread(NetworkTask(3, session, listenSocket), "solnorex-relay-accept").apply { isDaemon = true }
        acceptThread.start()
        // relaySession is set only after the check and bind succeed, so stopTunnel never sees a
        // half-built relay.
        relaySession = session
    }

    /**
     * A null result (not yet known) shows as running.
     */
    fun getStatusText(): String = when (lastConnectionResult) {
        false -> getString(R.string.error_down)
        else -> getString(R.string.status_running, activeLabel ?: "")
    }

    /**
     * Resets the static tunnel state, stops tun2socks, closes the VPN interface, shuts down the relay,
     * stops Xray and unregisters the network callback.
     */
    fun stopTunnel() {
        // The flags are cleared first so a new startTunnel is accepted once stopping begins.
        tunnelActive = false
        startPending = false
        activeLabel = null
        mainHandler.removeCallbacks(checkTask)
        mainHandler.removeCallbacks(notificationTask)

        lastConnectionResult = null
        LinkCodec.cachedPingMs = null
        LinkCodec.cachedPublicIp = null
        LinkCodec.cachedCountry = null

        // Each teardown step is wrapped on its own so one failure does not skip the rest.
        runCatching { if (TProxyService.TProxyIsRunning()) TProxyService.TProxyStopService() }
        runCatching { vpnInterface?.close() }
        vpnInterface = null
        relaySession?.apply {
            running.set(false)
            // Close the main listening socket to interrupt accept() instantly.
            runCatching { (listenSocket as? ServerSocket)?.close() }

            // Close the live client sockets.
            val connectionsSnapshot = synchronized(connections) { connections.toList() }
            connectionsSnapshot.forEach { socket ->
                runCatching { socket.close() }
            }

            // Stop the relay's worker threads.
            dispatcher.shutdownNow()
        }
        relaySession = null
        // Stop Xray on a background thread.
        xrayConfig = null
        Thread(ActionRunnable(1), "solnorex-xray-stop").start()
        // Unregistering a callback that is not registered throws IllegalArgumentException, so the
        // flag guards the call.
        if (networkCallbackRegistered) {
            runCatching { connectivityManager.unregisterNetworkCallback(networkCallback) }
            networkCallbackRegistered = false
        }
    }

    override fun onDestroy() {
        stopTunnel()
        // The tunnel is torn down before the notification is removed.
        stopForeground(STOP_FOREGROUND_REMOVE)
        super.onDestroy()
    }

    override fun onRevoke() {
        // The system revoked the VPN.
        stopTunnel()
        stopSelf()
        super.onRevoke()
    }

    /**
     * Builds the ongoing tunnel notification with a stop action.
     *
     * @param text The user-visible notification status description.
     * @return A configured [Notification] instance ready for foreground presentation.
     */
    fun buildNotification(text: String): Notification =
        Notification.Builder(this, "solnorex_vpn")
            .setSmallIcon(R.drawable.ic_notification)
            .setContentTitle(getString(R.string.app_name))
            .setContentText(text)
            .setContentIntent(
                PendingIntent.getActivity(
                    this, 0, Intent(this, MainActivity::class.java),
                    PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                )
            )
            .addAction(
                Notification.Action.Builder(
                    null, getString(R.string.action_stop),
                    PendingIntent.getService(
                        this, 3,
                        Intent(this, TunnelService::class.java).setAction("app.solnorex.TUNNEL_STOP"),
                        PendingIntent.FLAG_IMMUTABLE or PendingIntent.FLAG_UPDATE_CURRENT,
                    ),
                ).build()
            )
            .setOngoing(true)
            .build()
}

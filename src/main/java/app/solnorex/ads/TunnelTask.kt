package app.solnorex.ads

import android.util.Log
import app.solnorex.R
import app.solnorex.TunnelService
import hev.htproxy.TProxyService
import java.io.File
import org.json.JSONObject

/**
 * Brings the tunnel up on a worker thread: the upstream first (the relay to a joined proxy when
 * [params] is given, else Xray with the outbound [json]), then the VPN interface, then tun2socks
 * between the two. Success posts TunnelStatusTask kind 0; any failure sets lastError and posts kind 1,
 * which tears down whatever was started.
 */
class TunnelTask(val service: TunnelService, val params: ConnectParams?, val json: JSONObject?) : Runnable {
    override fun run() {
        try {
            service.connectivityManager.registerNetworkCallback(service.networkRequest, service.networkCallback)
            service.networkCallbackRegistered = true
            val socksPort = if (params != null) {
                service.startRelay(params)
                // A non-null xrayConfig marks join mode: the connection check then goes through the
                // relay's SOCKS endpoint.
                TunnelService.xrayConfig = TunnelService.socksEndpoint.address.toString()
                10810
            } else {
                service.startXray(json!!)
                10808
            }
            // The addresses and MTU are those of TunnelConfig.buildConfig, the DNS servers those of
            // startXray. The app itself stays outside, since Xray and the relay run in its process.
            val builder = service.Builder()
                .setSession(TunnelService.activeLabel ?: "VPN")
                .setMtu(1500)
                .addAddress("10.10.14.1", 30)
                .addAddress("fc00::10:10:14:1", 126)
                .addRoute("0.0.0.0", 0)
                .addRoute("::", 0)
                .addDnsServer("8.8.8.8")
                .addDnsServer("1.1.1.1")
                .addDisallowedApplication(service.packageName)
            service.activeNetwork?.let { builder.setUnderlyingNetworks(arrayOf(it)) }
            val vpn = builder.establish() ?: error(service.getString(R.string.error_vpn_not_prepared))
            service.vpnInterface = vpn
            val config = File(service.filesDir, "tun2socks.yml")
            config.writeText(TunnelConfig.buildConfig(socksPort))
            check(TProxyService.TProxyStartService(config.absolutePath, vpn.fd)) { "tun2socks did not start" }
            // Decided on the main thread, where Stop runs: if it was pressed while the tunnel came
            // up, what was started is torn down.
            service.mainHandler.post {
                if (!TunnelService.startPending) {
                    TunnelStatusTask(service, 1).run()
                } else {
                    TunnelService.tunnelActive = true
                    TunnelService.startPending = false
                    TunnelService.lastConnectionResult = null
                    TunnelStatusTask(service, 0).run()
                }
            }
        } catch (e: Throwable) {
            Log.w("SolnoRex", "tunnel start failed", e)
            TunnelService.lastError = StatusMessage(e.message, R.string.error_tunnel_failed)
            service.mainHandler.post(TunnelStatusTask(service, 1))
        }
    }
}

/*
 * Status work for TunnelService chosen by kind: 0 posts the service's check and notification tasks
 * and refreshes notification 2 at once; 1 stops the tunnel and then the service; 2 probes
 * connectivity through the tunnel's local proxy, records the ping, looks up the public IP when
 * none is cached, and posts kind 3 when the result changes; any other kind refreshes notification
 * 2 while the tunnel is active.
 */
package app.solnorex.ads

import android.app.NotificationManager
import app.context.ContextOperation
import app.solnorex.TunnelService

class TunnelStatusTask(val service: TunnelService, val kind: Int) : Runnable {
    override fun run() {
        if (kind != 0) {
            if (kind == 1) {
                service.stopTunnel()
                service.stopSelf()
                return
            }
            if (kind == 2) {
                var success = false
                // The SOCKS endpoint is used when an xray config exists, otherwise the HTTP
                // endpoint; an inactive tunnel gives null and leaves success false.
                val endpoint = when {
                    !TunnelService.tunnelActive -> null
                    TunnelService.xrayConfig != null -> TunnelService.socksEndpoint
                    else -> TunnelService.httpEndpoint
                }
                if (endpoint != null) {
                    val socksPort = endpoint.address.port
                    val socks = endpoint.useSocks
                    val startNs = System.nanoTime()
                    success = LinkCodec.probeLink(socksPort, socks, "connectivitycheck.gstatic.com", "/generate_204", ContextOperation(2)) == true
                    // The ping is the probe's elapsed time in ms, capped at 9999, e.g. 123,456,789
                    // ns gives 123; a failed probe clears it to null.
                    LinkCodec.cachedPingMs = if (success) ((System.nanoTime() - startNs) / 1000000L).toInt().coerceAtMost(9999) else null
                    if (success) {
                        val port = endpoint.address.port
                        val useSocks = endpoint.useSocks
                        if (LinkCodec.cachedPublicIp == null) {
                            // The public IP lookup runs only after a successful probe and only
                            // while no IP is cached.
                            LinkCodec.probeLink(port, useSocks, "ip-api.com", "/json/?fields=query,country,countryCode", ContextOperation(3))
                        }
                    }
                }

                if (TunnelService.tunnelActive) {
                    val previousSuccess = TunnelService.lastConnectionResult
                    TunnelService.lastConnectionResult = success
                    // Kind 3 is posted only when the result differs from the stored one, so
                    // repeated equal results do not post again.
                    if (previousSuccess != success) {
                        service.mainHandler.post(TunnelStatusTask(service, 3))
                    }
                }
                return
            }

            // Any kind other than 0, 1 or 2 lands here and refreshes the notification only while
            // the tunnel is active.
            if (TunnelService.tunnelActive) {
                val text = service.getStatusText()
                (service.getSystemService("notification") as NotificationManager)
                    .notify(2, service.buildNotification(text))
            }
        } else {
            service.mainHandler.post(service.checkTask)
            service.mainHandler.post(service.notificationTask)
            val text = service.getStatusText()
            (service.getSystemService("notification") as NotificationManager).notify(2, service.buildNotification(text))
        }
    }
}

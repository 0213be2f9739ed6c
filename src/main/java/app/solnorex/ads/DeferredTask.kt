package app.solnorex.ads

import app.solnorex.TunnelService

/**
 * Main-thread timers while the tunnel is up (TunnelService's checkTask and notificationTask). Kind 0
 * starts the connection check, TunnelStatusTask kind 2, on a worker thread because it blocks on sockets;
 * any other kind refreshes the notification (TunnelStatusTask kind 3). Each reposts itself until
 * tunnelActive is false; stopTunnel also removes them.
 */
class DeferredTask(val service: TunnelService, val kind: Int) : Runnable {
    override fun run() {
        if (!TunnelService.tunnelActive) return
        if (kind == 0) {
            Thread(TunnelStatusTask(service, 2), "solnorex-check").apply { isDaemon = true }.start()
            service.mainHandler.postDelayed(this, 30_000L)
        } else {
            TunnelStatusTask(service, 3).run()
            service.mainHandler.postDelayed(this, 60_000L)
        }
    }
}

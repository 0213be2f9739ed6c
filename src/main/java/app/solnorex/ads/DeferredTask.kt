package app.solnorex.ads

import app.solnorex.TunnelService

/**
 * Main-thread timers while the tunnel is up (TunnelService's timeoutTask and retryTask). Kind 0
 * starts the connection check, TunnelTask2 kind 2, on a worker thread because it blocks on sockets;
 * any other kind refreshes the notification (TunnelTask2 kind 3). Each reposts itself until
 * tunnelActive is false; stopTunnel also removes them.
 */
class DeferredTask(val service: TunnelService, val kind: Int) : Runnable {
    override fun run() {
        if (!TunnelService.tunnelActive) return
        if (kind == 0) {
            Thread(TunnelTask2(service, 2), "solnorex-check").apply { isDaemon = true }.start()
            service.mainHandler.postDelayed(this, 30_000L)
        } else {
            TunnelTask2(service, 3).run()
            service.mainHandler.postDelayed(this, 60_000L)
        }
    }
}

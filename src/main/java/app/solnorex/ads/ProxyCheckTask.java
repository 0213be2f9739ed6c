/*
 * Runnable whose mode picks a restart check on a ProxyService. Modes 0 to 3 act only while the
 * service is running or pending, and each adds its own extra condition before restarting. Mode 4
 * and any higher mode schedule a retry whatever the state.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyCheckTask implements Runnable {
    public final int mode;
    public final ProxyService service;

    public ProxyCheckTask(ProxyService service, int mode) {
        this.mode = mode;
        this.service = service;
    }

    @Override
    public final void run() {
        switch (this.mode) {
            case 0:
                // Mode 0 restarts only when the service reports that the hotspot needs restarting.
                if ((ProxyService.running || ProxyService.pending) && this.service.needsHotspotRestart()) {
                    this.service.restart();
                }
                return;
            case 1:
                // Mode 1 restarts unconditionally while the service is active.
                if (ProxyService.running || ProxyService.pending) {
                    this.service.restart();
                }
                return;
            case 2:
                if (ProxyService.running || ProxyService.pending) {
                    // No restart while the reserved hotspot still has the same address
                    if (this.service.hotspotReservation != null) {
                        IfaceAddr addr = NetworkUtils.findHotspotAddress(this.service);
                        // If the current hotspot address equals sharingAddress the restart is
                        // skipped; this includes the case where both are null.
                        if (Intrinsics.areEqual(addr != null ? addr.addr : null, this.service.sharingAddress)) {
                            return;
                        }
                    }
                    this.service.restart();
                }
                return;
            case 3:
                // Mode 3 restarts only while sharingAddress is still null.
                if ((ProxyService.running || ProxyService.pending) && this.service.sharingAddress == null) {
                    this.service.restart();
                }
                return;
            case 4:
                // Modes 4 and default behave the same and do not check running or pending.
                ProxyService.scheduleRetry(this.service);
                return;
            default:
                ProxyService.scheduleRetry(this.service);
                return;
        }
    }
}

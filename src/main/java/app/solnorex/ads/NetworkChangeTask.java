/*
 * Work posted by ProxyNetworkCallback when a network appears or disappears. It aborts the running
 * proxy when its network changes. The constructor's argument order chooses the kind: (service,
 * network) gives 0 for available and (network, service) gives 1 for lost.
 */
package app.solnorex.ads;

import android.net.Network;

import app.solnorex.ProxyService;

import kotlin.jvm.internal.Intrinsics;

public final class NetworkChangeTask implements Runnable {
    public final int kind; public final Network network; public final ProxyService proxy;
    public NetworkChangeTask(Network n, ProxyService p) { this.kind = 1; this.network = n; this.proxy = p; }
    public NetworkChangeTask(ProxyService p, Network n) { this.kind = 0; this.proxy = p; this.network = n; }
    @Override
    public final void run() {
        switch (kind) {
            case 0: {
                ProxyService p = proxy; Network n = network;
                if (!ProxyService.running) return;
                if (p.currentNetwork == null) return;
                // A different network becoming available while one is recorded means the path
                // changed, so the proxy is aborted.
                if (!Intrinsics.areEqual(n, p.currentNetwork)) ProxyService.abort(p);
                break;
            }
            default: {
                Network n = network; ProxyService p = proxy;
                // A lost network matters only when it is the one the proxy is using. Losses of any
                // other network are ignored.
                if (!Intrinsics.areEqual(n, p.currentNetwork)) return;
                if (ProxyService.running) ProxyService.abort(p);
                break;
            }
        }
    }
}

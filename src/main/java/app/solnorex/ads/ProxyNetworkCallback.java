/*
 * Network callbacks registered by ProxyService, one instance per kind. They do no work themselves
 * but post a task to the service's handler, so state changes happen on that handler's thread.
 */
package app.solnorex.ads;

import android.net.Network;

import app.solnorex.ProxyService;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyNetworkCallback extends android.net.ConnectivityManager.NetworkCallback {
    public final int kind; public final ProxyService proxy;
    public ProxyNetworkCallback(ProxyService svc, int kind) { this.kind = kind; this.proxy = svc; }
    @Override
    public final void onAvailable(Network network) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(network, "network");
                // The (service, network) constructor builds the kind-0 task, which compares the
                // new network with currentNetwork.
                proxy.handler.post(new NetworkChangeTask(proxy, network)); break;
            }
            default: {
                Intrinsics.checkNotNullParameter(network, "network");
                // Any kind other than 0 ignores which network changed and only schedules a proxy
                // check, with code 4 for available and 5 for lost.
                proxy.handler.post(new ProxyCheckTask(proxy, 4)); break;
            }
        }
    }
    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0: {
                Intrinsics.checkNotNullParameter(network, "network");
                // The (network, service) constructor builds the kind-1 task, which aborts only
                // when the lost network is the current one.
                proxy.handler.post(new NetworkChangeTask(network, proxy)); break;
            }
            default: {
                Intrinsics.checkNotNullParameter(network, "network");
                proxy.handler.post(new ProxyCheckTask(proxy, 5)); break;
            }
        }
    }
}

/*
 * Supplies the upstream chain endpoint, or null when it should not be used yet.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;

import kotlin.jvm.functions.Function0;

public final class PendingProxyProvider implements Function0 {
    @Override
    public final Object invoke() {
        ProxyEndpoint chain = ProxyService.chain;
        if (chain != null) {
            if (ProxyService.ready) return chain;
            // Null is returned only when no chain exists, or when the chain is not ready while the
            // tunnel is running.
            if (!LinkCodec.isTunnelRunning()) return chain;
        }
        return null;
    }
}

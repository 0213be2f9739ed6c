package app.solnorex.ads;

import app.solnorex.ProxyService;

import consent.ConsentFormResult;

import functions.ValueSupplier;

public final class PendingProxyProvider implements ValueSupplier {
    @Override
    public final Object get() {
        ProxyEndpoint chain = ProxyService.chain;
        if (chain != null) {
            // Returns the chain when ready, and also when not ready but the tunnel is not running.
            // Otherwise the result is null.
            if (ProxyService.ready) return chain;
            ConsentFormResult err = ProxyService.errorMessage;
            if (!LinkCodec.isTunnelRunning()) return chain;
        }
        return null;
    }
}

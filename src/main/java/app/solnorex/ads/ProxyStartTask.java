package app.solnorex.ads;

import app.solnorex.ProxyService;

import kotlin.Pair;
import base.UnitValue;
import functions.ValueSupplier;

public final class ProxyStartTask implements ValueSupplier {
    public final Pair listener;
    public final ProxyService service;
    public final int mode;
    public final AppPrefs prefs;
    public final int port;
    public final VpnState config;

    /**
     * Both modes start the TCP session with the captured values and return UnitValue.INSTANCE.
     */
    @Override
    public final Object get() {
        switch (this.mode) {
            case 0:
                this.service.startTcpSession(this.config, this.prefs, this.listener, this.port);
                return UnitValue.INSTANCE;
            default:
                this.service.startTcpSession(this.config, this.prefs, this.listener, this.port);
                return UnitValue.INSTANCE;
        }
    }

    public ProxyStartTask(ProxyService service, VpnState config, AppPrefs prefs, Pair listener, int port, int mode) {
        this.mode = mode;
        this.service = service;
        this.config = config;
        this.prefs = prefs;
        this.listener = listener;
        this.port = port;
    }
}

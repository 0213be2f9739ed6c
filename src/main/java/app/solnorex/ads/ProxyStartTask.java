/*
 * Deferred start of a TCP session on a ProxyService. The config, prefs, auth pair and generation
 * are captured at construction and used when the task is invoked. It returns Unit so it fits
 * Function0 callbacks. The mode is stored, but the invoke method shown treats every mode the same.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;

import android.util.Pair;
import kotlin.Unit;
import kotlin.jvm.functions.Function0;

public final class ProxyStartTask implements Function0 {
    public final Pair auth;
    public final ProxyService service;
    public final int mode;
    public final AppPrefs prefs;
    public final int generation;
    public final VpnState config;

    /**
     * Both modes start the TCP session with the captured values and return Unit.INSTANCE.
     */
    @Override
    public final Object invoke() {
        switch (this.mode) {
            case 0:
                this.service.startTcpSession(this.config, this.prefs, this.auth, this.generation);
                return Unit.INSTANCE;
            default:
                this.service.startTcpSession(this.config, this.prefs, this.auth, this.generation);
                return Unit.INSTANCE;
        }
    }

    /**
     * The argument order differs from the field order, and mode is the last argument.
     */
    public ProxyStartTask(ProxyService service, VpnState config, AppPrefs prefs, Pair auth, int generation, int mode) {
        this.mode = mode;
        this.service = service;
        this.config = config;
        this.prefs = prefs;
        this.auth = auth;
        this.generation = generation;
    }
}

/*
 * Result listener for a Wi-Fi Direct request made while starting the proxy.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;


public final class P2pActionCallback implements android.net.wifi.p2p.WifiP2pManager.ActionListener {
    public final ProxyService proxy;
    public final AppPrefs settings;
    public final int generation;
    public final ProxyStartTask retryHandler;
    public P2pActionCallback(int gen, AppPrefs prefs, ProxyStartTask handler, ProxyService prox) {
        this.proxy = prox;
        this.settings = prefs;
        this.generation = gen;
        this.retryHandler = handler;
    }
    /**
     * Success and failure take the same path. Each calls retryP2pGroup with attempt 0 to continue
     * the group setup.
     */
    @Override public final void onFailure(int reason) {
        proxy.retryP2pGroup(settings, generation, 0, retryHandler);
    }
    @Override public final void onSuccess() {
        proxy.retryP2pGroup(settings, generation, 0, retryHandler);
    }
}

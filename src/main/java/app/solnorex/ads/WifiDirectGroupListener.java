/*
 * Checks the group info after a Wi-Fi Direct group request in one start attempt of ProxyService. A
 * group this device owns, with a non-empty name, has its name and passphrase saved, and the start
 * continues through retryHandler. Any other result calls retryP2pGroup with the attempt count
 * raised by one.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;

public final class WifiDirectGroupListener implements android.net.wifi.p2p.WifiP2pManager.GroupInfoListener {
    public final ProxyService service;
    public final int generation;
    public final AppPrefs settings;
    public final ProxyStartTask retryHandler;
    public final int retryCount;
    public WifiDirectGroupListener(int gen, ProxyService svc, AppPrefs prefs, ProxyStartTask handler, int retries) {
        this.generation = gen;
        this.service = svc;
        this.settings = prefs;
        this.retryHandler = handler;
        this.retryCount = retries;
    }

    @Override
    public final void onGroupInfoAvailable(android.net.wifi.p2p.WifiP2pGroup info) {
        // Results from an earlier session, or from one that is no longer starting, are dropped.
        if (generation != service.sessionCounter || !ProxyService.starting) return;
        // A null group, a group owned by another device, or a missing or empty network name all
        // count as not ready.
        if (info != null && info.isGroupOwner() && info.getNetworkName() != null && info.getNetworkName().length() != 0) {
            settings.saveP2pCredentials(info.getNetworkName(), info.getPassphrase());
            retryHandler.invoke();
        } else {
            // The count passed is one higher than this listener's, so a listener built with 2 asks
            // for attempt 3.
            service.retryP2pGroup(settings, generation, retryCount + 1, retryHandler);
        }
    }
}

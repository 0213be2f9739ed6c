/*
 * Deferred request for the current Wi-Fi Direct group info during a start attempt. The result goes
 * to a WifiDirectGroupListener that carries the same generation, start task and retry count. Stale
 * requests are dropped without any effect.
 */
package app.solnorex.ads;

import android.net.wifi.p2p.WifiP2pManager;

import app.solnorex.ProxyService;
import app.solnorex.R;


public final class GroupInfoRequest implements Runnable {

    public final int generation;
    public final int retryCount;
    public final ProxyService service;
    public final ProxyStartTask task;
    public final AppPrefs prefs;
    public final WifiP2pManager.Channel channel;
    public final WifiP2pManager p2pManager;

    /**
     * The constructor argument order differs from the field order, and retryCount comes last.
     */
    public GroupInfoRequest(int generation, ProxyService service, WifiP2pManager p2pManager, WifiP2pManager.Channel channel, AppPrefs prefs, ProxyStartTask task, int retryCount) {
        this.generation = generation;
        this.service = service;
        this.p2pManager = p2pManager;
        this.channel = channel;
        this.prefs = prefs;
        this.task = task;
        this.retryCount = retryCount;
    }

    @Override
    public final void run() {
        int generation = this.generation;
        ProxyService service = this.service;
        WifiP2pManager manager = this.p2pManager;
        WifiP2pManager.Channel channel = this.channel;
        AppPrefs prefs = this.prefs;
        ProxyStartTask task = this.task;
        int retryCount = this.retryCount;
        // Ignore requests from an older start attempt
        if (generation == service.sessionCounter && ProxyService.starting) {
            try {
                // The generation is passed on to the listener with the start task and retryCount.
                manager.requestGroupInfo(channel, new WifiDirectGroupListener(generation, service, prefs, task, retryCount));
            } catch (SecurityException e) {
                // A SecurityException ends the start: the error is recorded first, then starting
                // is cleared, and the service stops itself.
                ProxyService.errorMessage = new StatusMessage(null, R.string.err_nearby_permission);
                ProxyService.starting = false;
                service.stopSelf();
            }
        }
    }
}

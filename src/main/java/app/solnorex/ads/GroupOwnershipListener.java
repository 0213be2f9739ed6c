/*
 * When a Wi-Fi Direct group query returns, this asks the proxy service to retry if the device is
 * not the group's owner.
 */
package app.solnorex.ads;

import app.solnorex.ProxyService;


public final class GroupOwnershipListener implements android.net.wifi.p2p.WifiP2pManager.GroupInfoListener {
    public final ProxyService proxy;
    public GroupOwnershipListener(ProxyService svc) { this.proxy = svc; }
    @Override
    public final void onGroupInfoAvailable(android.net.wifi.p2p.WifiP2pGroup group) {
        ProxyService p = proxy;
        if (!ProxyService.running) return;
        // A null group counts the same as a group owned by another device. Nothing happens while
        // the service is not running.
        if (group == null || !group.isGroupOwner()) ProxyService.retryIfPending(p);
    }
}

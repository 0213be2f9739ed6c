/*
 * Listens for Wi-Fi Direct group info and stores the current client count in
 * ProxyService.p2pClientCount. When that count drops to zero, the handler closes every socket of
 * the running session and empties its host tables. A null count, meaning unknown, is stored but
 * never triggers cleanup.
 */
package app.solnorex.ads;

import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;

import app.solnorex.ProxyService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

import java.net.Socket;
import java.util.Collection;
import java.util.Iterator;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class GroupInfoHandler implements WifiP2pManager.GroupInfoListener {

    @Override
    public final void onGroupInfoAvailable(WifiP2pGroup group) {
        // A null group or a null client list leaves count null.
        Integer count = null;
        if (group != null) {
            Collection<WifiP2pDevice> clients = group.getClientList();
            if (clients != null) {
                count = clients.size();
            }
        }
        Integer old = ProxyService.p2pClientCount;
        ProxyService.p2pClientCount = count;
        // When the last client leaves, drop every open connection
        if (count != null && count == 0 && (old == null || old != 0)) {
            ProxyServer server = ProxyService.session;
            if (server == null) {
                return;
            }
            ConcurrentHashMap active = server.hostSockets;
            Set allHosts = active.keySet();
            Intrinsics.checkNotNullExpressionValue(allHosts, "<get-keys>(...)");
            // The keys and the socket sets are copied to lists, so removing entries while looping
            // does not disturb the iteration.
            Iterator hostIterator = CollectionsKt.toList(allHosts).iterator();
            while (hostIterator.hasNext()) {
                String host = (String) hostIterator.next();
                Intrinsics.checkNotNull(host);
                Set sockets = (Set) active.remove(host);
                if (sockets != null) {
                    Iterator socketIterator = CollectionsKt.toList(sockets).iterator();
                    while (socketIterator.hasNext()) {
                        server.closeSocket((Socket) socketIterator.next());
                    }
                }
                server.hostEntries.remove(host);
            }
            // Also drops any hostEntries with no matching key in hostSockets.
            server.hostEntries.clear();
        }
    }
}

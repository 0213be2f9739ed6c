/*
 * Closes a Wi-Fi Direct channel once the pending action finishes, whether it succeeds or fails.
 */
package app.solnorex.ads;

import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;

public final class P2pChannelCloser implements android.net.wifi.p2p.WifiP2pManager.ActionListener {
    public final WifiP2pManager.Channel channel;
    public P2pChannelCloser(WifiP2pManager.Channel ch) { this.channel = ch; }
    /**
     * Channel.close exists only from API 27, so older releases leave the channel open.
     */
    private void doClose() { if (Build.VERSION.SDK_INT >= 27) channel.close(); }
    @Override public final void onFailure(int r) { doClose(); }
    @Override public final void onSuccess() { doClose(); }
}

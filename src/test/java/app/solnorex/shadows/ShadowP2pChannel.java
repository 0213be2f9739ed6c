package app.solnorex.shadows;

import android.net.wifi.p2p.WifiP2pManager;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

/**
 * Stand-in for the device's Wi-Fi Direct layer: under Robolectric a channel has no connection to
 * the Wi-Fi service behind it, so closing it does nothing.
 */
@Implements(WifiP2pManager.Channel.class)
public class ShadowP2pChannel {
    @Implementation
    protected void close() {
    }
}

package app.solnorex.shadows;

import android.net.wifi.p2p.WifiP2pConfig;
import android.net.wifi.p2p.WifiP2pDevice;
import android.net.wifi.p2p.WifiP2pGroup;
import android.net.wifi.p2p.WifiP2pManager;
import android.os.Build;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowWifiP2pManager;

/**
 * Stand-in for the device's Wi-Fi Direct radio: createGroup forms a group from the config the app
 * hands it (its network name and passphrase, this phone as the owner, interface p2p-wlan0-0, the
 * phone's interface in stubs/netns/phone's Wi-Fi Direct variant) and succeeds; requestGroupInfo
 * answers with that group (Robolectric's own shadow); removeGroup ends it.
 */
@Implements(WifiP2pManager.class)
public class ShadowP2pManager extends ShadowWifiP2pManager {
    @Override
    @Implementation
    protected void createGroup(WifiP2pManager.Channel channel, WifiP2pConfig config, WifiP2pManager.ActionListener listener) {
        WifiP2pGroup group = new WifiP2pGroup();
        group.setNetworkName(config.getNetworkName());
        group.setPassphrase(config.getPassphrase());
        group.setIsGroupOwner(true);
        WifiP2pDevice owner = new WifiP2pDevice();
        owner.deviceName = Build.MODEL;
        group.setOwner(owner);
        group.setInterface("p2p-wlan0-0");
        setGroupInfo(channel, group);
        super.createGroup(channel, config, listener);
    }

    @Override
    @Implementation
    protected void removeGroup(WifiP2pManager.Channel channel, WifiP2pManager.ActionListener listener) {
        setGroupInfo(channel, null);
        super.removeGroup(channel, listener);
    }
}

// Stands in for the device's VPN layer. Under Robolectric VpnService.Builder's addAddress/addRoute/addDnsServer
// throw (the JDK lacks InetAddress.parseNumericAddress) and establish() returns null. This shadow records what
// the builder is given and establish() hands back one end of a real pipe in place of the TUN interface.
// Registered in robolectric.properties (shadows=app.solnorex.shadows.ShadowVpnServiceBuilder).
package app.solnorex.shadows;

import android.content.pm.PackageManager;
import android.net.Network;
import android.net.VpnService;
import android.os.ParcelFileDescriptor;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.annotation.Resetter;

@Implements(VpnService.Builder.class)
public class ShadowVpnServiceBuilder {
    /** The builder whose establish() ran last, or null. */
    public static volatile ShadowVpnServiceBuilder lastEstablished;

    @RealObject
    private VpnService.Builder realBuilder;

    public String session;
    public int mtu;
    /** "address/prefixLength" each. */
    public final List<String> addresses = new ArrayList<>();
    public final List<String> routes = new ArrayList<>();
    public final List<String> dnsServers = new ArrayList<>();
    public final List<String> disallowedApplications = new ArrayList<>();
    public Network[] underlyingNetworks;
    /** The other end of the pipe that establish() handed out. */
    public ParcelFileDescriptor peer;

    @Implementation
    protected VpnService.Builder setSession(String session) {
        this.session = session;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setMtu(int mtu) {
        this.mtu = mtu;
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addAddress(String address, int prefixLength) {
        addresses.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addRoute(String address, int prefixLength) {
        routes.add(address + "/" + prefixLength);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDnsServer(String address) {
        dnsServers.add(address);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder addDisallowedApplication(String packageName) throws PackageManager.NameNotFoundException {
        disallowedApplications.add(packageName);
        return realBuilder;
    }

    @Implementation
    protected VpnService.Builder setUnderlyingNetworks(Network[] networks) {
        underlyingNetworks = networks;
        return realBuilder;
    }

    /** A new interface replaces the one established before, as on a device. */
    @Implementation
    protected ParcelFileDescriptor establish() throws IOException {
        ShadowVpnServiceBuilder previous = lastEstablished;
        if (previous != null) previous.peer.close();
        ParcelFileDescriptor[] pipe = ParcelFileDescriptor.createPipe();
        peer = pipe[1];
        lastEstablished = this;
        return pipe[0];
    }

    @Resetter
    public static void reset() throws IOException {
        if (lastEstablished != null) lastEstablished.peer.close();
        lastEstablished = null;
    }
}

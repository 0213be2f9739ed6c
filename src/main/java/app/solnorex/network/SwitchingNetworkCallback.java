package app.solnorex.network;

import android.net.ConnectivityManager;
import android.net.Network;

import app.solnorex.TunnelService;

import kotlin.jvm.internal.Intrinsics;
import kotlin.ResultKt;

/**
 * Network callback; {@code kind} selects how each event is forwarded to {@code target}. Kind 1
 * keeps a TunnelService's activeNetwork and underlying networks current.
 */
public final class SwitchingNetworkCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Selects the branch in every callback.
     */
    public final int kind;
    public final Object target;

    /**
     * Nothing is checked here; kind 1 needs a TunnelService, or the casts in the callbacks fail.
     */
    public SwitchingNetworkCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 1: {
                // activeNetwork is set before setUnderlyingNetworks, so onLost can still match it
                // if that call throws.
                Intrinsics.checkNotNullParameter(network, "network");
                ((TunnelService) target).activeNetwork = network;
                try {
                    ((TunnelService) target).setUnderlyingNetworks(new Network[]{network});
                } catch (Throwable e) {
                    // The failure is recorded and not rethrown, so it never leaves the callback.
                    ResultKt.createFailure(e);
                }
                return;
            }
            default:
                super.onAvailable(network);
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 1: {
                Intrinsics.checkNotNullParameter(network, "network");
                // Only the current network is cleared, so losing an older network keeps a newer
                // one in place.
                if (network.equals(((TunnelService) target).activeNetwork)) {
                    ((TunnelService) target).activeNetwork = null;
                }
                return;
            }
            default:
                super.onLost(network);
        }
    }

}

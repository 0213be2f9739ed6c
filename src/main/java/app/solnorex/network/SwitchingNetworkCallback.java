package app.solnorex.network;

import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkCapabilities;

import app.solnorex.TunnelService;

import com.google.android.gms.internal.ads.Mf;
import com.google.android.gms.internal.ads.V6;
import com.google.android.gms.internal.ads.Zz;
import com.google.android.gms.internal.ads.rv;
import com.google.android.gms.internal.ads.xv;

import checks.Preconditions;
import errors.ErrorLog;
import logging.Logger;

/**
 * Network callback shared by several owners; {@code kind} selects how each event
 * is forwarded to {@code target}.
 */
public final class SwitchingNetworkCallback extends ConnectivityManager.NetworkCallback {

    /**
     * Selects the branch in every callback; the typed constructors fix kinds 3 to 6.
     */
    public final int kind;
    public final Object target;

    /**
     * Nothing is checked here; kind 0 needs a NetworkStateHandler, kind 1 a TunnelService and kind
     * 2 a V6 target, or the casts in the callbacks fail.
     */
    public SwitchingNetworkCallback(int kind, Object target) {
        this.kind = kind;
        this.target = target;
    }

    public SwitchingNetworkCallback(xv xvTarget) {
        super();
        kind = 5;
        // A null target fails at construction, not at the first network event.
        if (xvTarget == null)
        {
            throw new NullPointerException();
        } else
        {
            target = xvTarget;
            return;
        }
    }

    public SwitchingNetworkCallback(rv rvTarget) {
        super();
        kind = 4;
        if (rvTarget == null)
        {
            throw new NullPointerException();
        } else
        {
            target = rvTarget;
            return;
        }
    }

    public SwitchingNetworkCallback(Mf mf) {
        super();
        kind = 3;
        if (mf == null)
        {
            throw new NullPointerException();
        } else
        {
            target = mf;
            return;
        }
    }

    public SwitchingNetworkCallback(Zz zz) {
        super();
        kind = 6;
        if (zz == null)
        {
            throw new NullPointerException();
        } else
        {
            target = zz;
            return;
        }
    }

    @Override
    public void onAvailable(Network network) {
        switch (kind) {
            case 1: {
                // activeNetwork is set before setUnderlyingNetworks, so onLost can still match it
                // if that call throws.
                Preconditions.checkNotNull(network, "network");
                ((TunnelService) target).activeNetwork = network;
                try {
                    ((TunnelService) target).setUnderlyingNetworks(new Network[]{network});
                } catch (Throwable e) {
                    // The failure is recorded and not rethrown, so it never leaves the callback.
                    ErrorLog.capture(e);
                }
                return;
            }
            case 3: {
                ((Mf) target).p.set(true);
                return;
            }
            case 4: {
                ((rv) target).a(true);
                return;
            }
            case 5: {
                ((xv) target).b(true);
                return;
            }
            default:
                // Kinds 0, 2 and 6 do nothing on availability.
                super.onAvailable(network);
        }
    }

    @Override
    public void onCapabilitiesChanged(Network network, NetworkCapabilities networkcapabilities) {
        switch (kind) {
            case 0:
                // The passed capabilities are only logged; the state is read again in full.
                Logger.get().debug(NetworkStateHandler.TAG, "Network capabilities changed: " + networkcapabilities);
                NetworkStateHandler stateHandler = (NetworkStateHandler) target;
                stateHandler.setState(stateHandler.readState());
                return;
            case 2: {
                // Written under the class lock, the same lock onLost uses to clear the field.
                synchronized (V6.class) {
                    ((V6) target).h = networkcapabilities;
                }
                return;
            }
            case 6: {
                Zz zz = (Zz) target;
                // Locks the target instance, as the clear in onLost does.
                synchronized (zz) {
                    ((Zz) target).c = networkcapabilities;
                }
                return;
            }
            default:
                super.onCapabilitiesChanged(network, networkcapabilities);
        }
    }

    @Override
    public final void onLost(Network network) {
        switch (kind) {
            case 0:
                Logger.get().debug(NetworkStateHandler.TAG, "Network connection lost");
                NetworkStateHandler stateHandler = (NetworkStateHandler) target;
                stateHandler.setState(stateHandler.readState());
                return;
            case 1: {
                Preconditions.checkNotNull(network, "network");
                // Only the current network is cleared, so losing an older network keeps a newer
                // one in place.
                if (network.equals(((TunnelService) target).activeNetwork)) {
                    ((TunnelService) target).activeNetwork = null;
                }
                return;
            }
            case 2: {
                synchronized (V6.class) {
                    ((V6) target).h = null;
                }
                return;
            }
            case 3: {
                ((Mf) target).p.set(false);
                return;
            }
            case 4: {
                ((rv) target).a(false);
                return;
            }
            case 5: {
                ((xv) target).b(false);
                return;
            }
            // This branch serves kind 6; the target must be a Zz.
            default: {
                Zz zz = (Zz) target;
                synchronized (zz) {
                    ((Zz) target).c = null;
                }
            }
        }
    }

}

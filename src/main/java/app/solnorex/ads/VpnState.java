/*
 * Immutable snapshot of a VPN situation: its Network, whether traffic is covered, whether inbound
 * connections are blocked, and the owning package. Equality and hashing use all four fields.
 */
package app.solnorex.ads;

import android.net.Network;

import kotlin.jvm.internal.Intrinsics;

public final class VpnState {
    public final Network network;
    public final String ownerPackage;
    public final boolean covered;
    public final boolean inboundBlocked;

    /**
     * The arguments are ordered network, covered, inboundBlocked, ownerPackage, which differs from
     * the field order.
     */
    public VpnState(Network network, boolean covered, boolean inboundBlocked, String ownerPackage) {
        this.network = network;
        this.covered = covered;
        this.inboundBlocked = inboundBlocked;
        this.ownerPackage = ownerPackage;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof VpnState)) {
            return false;
        }
        VpnState o = (VpnState) other;
        // areEqual treats two null values as equal.
        if (!Intrinsics.areEqual(this.network, o.network)) {
            return false;
        }
        if (this.covered != o.covered) {
            return false;
        }
        if (this.inboundBlocked != o.inboundBlocked) {
            return false;
        }
        return Intrinsics.areEqual(this.ownerPackage, o.ownerPackage);
    }

    @Override
    public final int hashCode() {
        // hashCode calls network.hashCode() directly, so it needs a non-null network; a null
        // ownerPackage adds 0.
        int result = ((this.network.hashCode() * 31) + Boolean.hashCode(this.covered)) * 31;
        int result2 = (result + Boolean.hashCode(this.inboundBlocked)) * 31;
        String str = this.ownerPackage;
        return result2 + (str == null ? 0 : str.hashCode());
    }

    @Override
    public final String toString() {
        return "VpnState(network=" + this.network + ", covered=" + this.covered + ", inboundBlocked=" + this.inboundBlocked + ", ownerPackage=" + this.ownerPackage + ')';
    }
}

/*
 * Immutable pair of a network interface name and one of its addresses, with value equality on both
 * fields.
 */
package app.solnorex.ads;

import kotlin.jvm.internal.Intrinsics;

public final class IfaceAddr {
    public final String iface;
    public final String addr;

    public IfaceAddr(String iface, String addr) {
        this.iface = iface;
        this.addr = addr;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof IfaceAddr)) {
            return false;
        }
        IfaceAddr o = (IfaceAddr) other;
        if (!Intrinsics.areEqual(this.iface, o.iface)) {
            return false;
        }
        return Intrinsics.areEqual(this.addr, o.addr);
    }

    @Override
    public final int hashCode() {
        // Returns iface hash times 31 plus addr hash, consistent with equals over the same two
        // fields.
        return this.addr.hashCode() + (this.iface.hashCode() * 31);
    }

    @Override
    public final String toString() {
        return "IfaceAddr(iface=" + this.iface + ", addr=" + this.addr + ')';
    }
}

/*
 * Value type for an upstream proxy address plus its protocol flag. It is comparable and hashable,
 * and prints as a proxy URL.
 */
package app.solnorex.ads;

import java.net.InetSocketAddress;

import kotlin.jvm.internal.Intrinsics;

public final class ProxyEndpoint {
    public final InetSocketAddress address;
    public final boolean useSocks;

    public ProxyEndpoint(InetSocketAddress address, boolean useSocks) {
        this.address = address;
        this.useSocks = useSocks;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) return true;
        if (!(other instanceof ProxyEndpoint)) return false;
        ProxyEndpoint that = (ProxyEndpoint) other;
        // Equality needs both the same address and the same protocol flag. This matches hashCode,
        // which mixes the same two values.
        return Intrinsics.areEqual(this.address, that.address)
                && this.useSocks == that.useSocks;
    }

    @Override
    public final int hashCode() {
        return 31 * address.hashCode() + Boolean.hashCode(useSocks);
    }

    @Override
    public final String toString() {
        String scheme = useSocks ? "socks5://" : "http://";
        return scheme + address.getHostString() + ":" + address.getPort();
    }
}

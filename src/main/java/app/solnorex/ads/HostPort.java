/*
 * Immutable host, port and enabled flag; the constructor rejects a null host, while the port is
 * not range-checked.
 */
package app.solnorex.ads;

import kotlin.jvm.internal.Intrinsics;

public final class HostPort {
    public final String host;

    public final int port;

    public final boolean enabled;

    public HostPort(int port, String host, boolean enabled) {
        Intrinsics.checkNotNullParameter(host, "host");
        this.host = host;
        this.port = port;
        this.enabled = enabled;
    }
}

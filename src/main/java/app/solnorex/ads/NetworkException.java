/*
 * IOException without a message; the level argument is accepted but not stored.
 */
package app.solnorex.ads;

import java.io.IOException;

public final class NetworkException extends IOException {
    public NetworkException() {
    }

    public NetworkException(int level) {
        this();
    }
}

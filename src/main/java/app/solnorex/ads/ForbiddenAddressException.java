/*
 * IOException carrying the AddressScope that caused an address to be refused; it has no message.
 */
package app.solnorex.ads;

import java.io.IOException;

public final class ForbiddenAddressException extends IOException {
    public final AddressScope scope;

    public ForbiddenAddressException(AddressScope scope) {
        this.scope = scope;
    }

    public final AddressScope getScope() {
        return this.scope;
    }
}

/*
 * AdResult telling that an ad was held back for a given AdBlockReason. Equality compares the
 * reasons by reference with ==, and the hash is the reason's hash.
 */
package app.solnorex.ads;

public final class SuppressAction extends AdResult {
    public final AdBlockReason reason;

    public SuppressAction(AdBlockReason reason) {
        this.reason = reason;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof SuppressAction)) {
            return false;
        }
        return this.reason == ((SuppressAction) other).reason;
    }

    @Override
    public final int hashCode() {
        return this.reason.hashCode();
    }

    @Override
    public final String toString() {
        return "Suppress(reason=" + this.reason + ')';
    }
}

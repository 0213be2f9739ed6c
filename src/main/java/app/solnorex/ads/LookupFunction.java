package app.solnorex.ads;

import functions.KeyExtractor;
import functions.UnaryFunction;

import java.util.Set;
import java.util.function.Function;

public final class LookupFunction implements Function {

    public final int kind;
    public final UnaryFunction source;

    public LookupFunction(int kind, UnaryFunction source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * source must be a KeyExtractor. Kind 0 casts the result to PeerInfo and other kinds to Set,
     * and a wrong type throws ClassCastException.
     */
    @Override
    public final Object apply(Object key) {
        switch (this.kind) {
            case 0:
                return (PeerInfo) ((KeyExtractor) this.source).invoke(key);
            default:
                return (Set) ((KeyExtractor) this.source).invoke(key);
        }
    }
}

package app.solnorex.ads;

import kotlin.jvm.functions.Function1;

import java.util.Set;
import java.util.function.Function;

public final class LookupFunction implements Function {

    public final int kind;
    public final Function1 source;

    public LookupFunction(int kind, Function1 source) {
        this.kind = kind;
        this.source = source;
    }

    /**
     * source computes each missing value. Kind 0 casts the result to PeerInfo and other kinds to Set,
     * and a wrong type throws ClassCastException.
     */
    @Override
    public final Object apply(Object key) {
        switch (this.kind) {
            case 0:
                return (PeerInfo) this.source.invoke(key);
            default:
                return (Set) this.source.invoke(key);
        }
    }
}

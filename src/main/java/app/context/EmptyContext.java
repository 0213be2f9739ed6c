/*
 * Context with no elements. Adding another context returns that context unchanged, folding returns
 * the initial value, every lookup gives null, and removing any key returns this same object.
 */
package app.context;

import kotlin.jvm.internal.Intrinsics;

import kotlin.jvm.functions.Function2;

import java.io.Serializable;

public final class EmptyContext implements ContextNode, Serializable {
    /**
     * ContextOperation detects an empty result by comparing with this instance by identity.
     */
    public static final EmptyContext INSTANCE = new EmptyContext();

    @Override // app.context.ContextNode
    public final ContextNode plus(ContextNode context) {
        Intrinsics.checkNotNullParameter(context, "context");
        return context;
    }

    @Override // app.context.ContextNode
    public final Object fold(Object initial, Function2 operation) {
        Object obj = initial;
        return obj;
    }

    @Override // app.context.ContextNode
    public final ContextElement get(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return null;
    }

    @Override
    public final int hashCode() {
        // Returns a constant, in line with there being a single empty value.
        return 0;
    }

    @Override // app.context.ContextNode
    public final ContextNode minusKey(ContextKey key) {
        Intrinsics.checkNotNullParameter(key, "key");
        return this;
    }

    @Override
    public final String toString() {
        return "EmptyCoroutineContext";
    }
}

/*
 * Base for a context element that is also a whole context holding just itself. fold applies the
 * operation once, to this element. plus, get and minusKey pass this element and the argument to
 * ContextDefaults. The key is set at construction and getKey returns it unchanged.
 */
package app.context;

import kotlin.jvm.functions.Function2;

public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override // app.context.ContextNode
    public final ContextNode plus(ContextNode context) {
        return ContextDefaults.plus(this, context);
    }

    @Override // app.context.ContextNode
    public final Object fold(Object initial, Function2 operation) {
        Object obj = (Object) operation.invoke(initial, this);
        return obj;
    }

    @Override // app.context.ContextNode
    public ContextElement get(ContextKey key) {
        return ContextDefaults.get(this, key);
    }

    @Override // app.context.ContextElement
    public final ContextKey getKey() {
        ContextKey contextKey = this.key;
        return contextKey;
    }

    @Override // app.context.ContextNode
    public ContextNode minusKey(ContextKey key) {
        return ContextDefaults.minusKey(this, key);
    }
}

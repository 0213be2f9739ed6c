package app.context;

import functions.FoldOperation;

import support.ErrorLog;

/**
 * A context holding one element under one key. Folding visits only this element.
 */
public abstract class AbstractContextElement implements ContextElement {
    public final ContextKey key;

    public AbstractContextElement(ContextKey key) {
        this.key = key;
    }

    @Override // app.context.ContextNode
    public final ContextNode plus(ContextNode context) {
        return ErrorLog.plus(this, context);
    }

    @Override // app.context.ContextNode
    public final Object fold(Object initial, FoldOperation operation) {
        // Applies the operation exactly once, to the initial value and this element.
        Object obj = (Object) operation.apply(initial, this);
        return obj;
    }

    @Override // app.context.ContextNode
    public ContextElement get(ContextKey key) {
        return ErrorLog.get(this, key);
    }

    @Override // app.context.ContextElement
    public final ContextKey getKey() {
        ContextKey contextKey = this.key;
        return contextKey;
    }

    @Override // app.context.ContextNode
    public ContextNode minusKey(ContextKey key) {
        return ErrorLog.minusKey(this, key);
    }
}

package app.context;

import functions.FoldOperation;

/**
 * A keyed set of elements that plus, minusKey and fold combine, remove and visit.
 */
public interface ContextNode {
    ContextNode plus(ContextNode context);

    Object fold(Object initial, FoldOperation operation);

    ContextElement get(ContextKey key);

    ContextNode minusKey(ContextKey key);
}

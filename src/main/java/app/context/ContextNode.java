/*
 * Operations every context node offers: combine with another node, fold over its elements, and
 * look up or remove an element by key.
 */
package app.context;

import kotlin.jvm.functions.Function2;

public interface ContextNode {
    ContextNode plus(ContextNode context);

    Object fold(Object initial, Function2 operation);

    ContextElement get(ContextKey key);

    ContextNode minusKey(ContextKey key);
}

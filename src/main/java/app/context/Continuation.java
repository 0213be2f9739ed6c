/*
 * Callback that takes a result through resume and exposes the context it belongs to.
 */
package app.context;

public interface Continuation {
    void resume(Object obj);

    ContextNode getContext();
}

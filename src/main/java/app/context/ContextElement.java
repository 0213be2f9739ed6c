package app.context;

/**
 * A context that is itself one element, stored under its key.
 */
public interface ContextElement extends ContextNode {
    ContextKey getKey();
}

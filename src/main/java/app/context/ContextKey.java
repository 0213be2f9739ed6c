package app.context;

/**
 * Names the slot an element of type E takes in a context.
 */
public interface ContextKey<E extends ContextElement> {
}

package app.context;

/**
 * The element stored under NoOpKey, which plus keeps outermost.
 */
public interface ContinuationElement extends ContextElement {
}

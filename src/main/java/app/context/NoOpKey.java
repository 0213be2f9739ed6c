/*
 * Key under which ContextOperation looks up and repositions a continuation element.
 */
package app.context;

public final class NoOpKey implements ContextKey {
    public static final NoOpKey INSTANCE = new NoOpKey();
}

/*
 * Shared single AdResult instance that carries no data.
 */
package app.solnorex.ads;

public final class NoOpResult extends AdResult {
    public static final NoOpResult INSTANCE = new NoOpResult();
}

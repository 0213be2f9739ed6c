package app.solnorex.ads;

/**
 * Stateless shared instance; use INSTANCE instead of constructing.
 */
public final class ShowAction extends AdResult {
    public static final ShowAction INSTANCE = new ShowAction();
}

package app.solnorex.ads;

/**
 * The app's status or error message: a text, or else a string resource shown in its place.
 */
public final class StatusMessage {
    public final String text;
    public final int resId;

    public StatusMessage(String text, int resId) {
        this.text = text;
        this.resId = resId;
    }
}

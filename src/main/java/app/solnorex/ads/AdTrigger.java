package app.solnorex.ads;

/** App events that may trigger an interstitial; only eligible ones can show one. */
public enum AdTrigger {
    SHARING_STARTED(true),
    LINK_CONNECTED(true),
    SHARING_STOPPED(false),
    LINK_DISCONNECTED(false);

    /**
     * Ineligible triggers are suppressed before they touch the per-trigger debounce time.
     */
    public final boolean eligible;

    AdTrigger(boolean eligible) {
        this.eligible = eligible;
    }
}

package app.solnorex.ads;

/**
 * What AdManager.showInterstitial decided: suppress with a reason, or show.
 */
public abstract sealed class AdResult permits SuppressAction, NoOpResult {
}

// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.FullScreenContentCallback.
package adsdk;

public abstract class AdShowCallback {
    public void onAdDismissedFullScreenContent() {
    }

    public void onAdFailedToShowFullScreenContent(AdError error) {
    }
}

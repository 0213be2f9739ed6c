// Stand-in for the Google Mobile Ads SDK's
// com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback (an AdLoadCallback<InterstitialAd>).
package interstitial;

import adsdk.AdError;

public abstract class AdLoadCallback {
    public void onAdLoaded(Object ad) {
    }

    public void onAdFailedToLoad(AdError error) {
    }
}

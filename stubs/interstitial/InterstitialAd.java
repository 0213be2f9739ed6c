// Stand-in for the Google Mobile Ads SDK's com.google.android.gms.ads.interstitial.InterstitialAd.
// No network: a load answers onAdLoaded on the main looper with a new ad, and show() ends with the
// full-screen callback's dismissal, posted to the main looper as a user closing the ad would.
package interstitial;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import adsdk.AdRequest;
import adsdk.AdShowCallback;

public class InterstitialAd {
    private AdShowCallback fullScreenContentCallback;

    public static void load(Context context, String adUnitId, AdRequest request, AdLoadCallback callback) {
        new Handler(Looper.getMainLooper()).post(() -> callback.onAdLoaded(new InterstitialAd()));
    }

    public void setFullScreenContentCallback(AdShowCallback callback) {
        fullScreenContentCallback = callback;
    }

    public void show(Activity activity) {
        AdShowCallback callback = fullScreenContentCallback;
        if (callback != null) new Handler(Looper.getMainLooper()).post(callback::onAdDismissedFullScreenContent);
    }
}

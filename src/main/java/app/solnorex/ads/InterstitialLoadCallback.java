/*
 * Load callbacks for an interstitial requested by AdManager.loadInterstitial. They store or clear
 * the cached ad and settle the LOADING phase.
 */
package app.solnorex.ads;

import android.util.Log;

import com.google.android.gms.ads.LoadAdError;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.ads.interstitial.InterstitialAdLoadCallback;

import com.google.android.gms.ads.interstitial.InterstitialAd;

public final class InterstitialLoadCallback extends InterstitialAdLoadCallback {
    public final AdManager adManager;
    public InterstitialLoadCallback(AdManager adManager) {
        super();
        this.adManager = adManager;
    }
    @Override public final void onAdLoaded(InterstitialAd ad) {
        Intrinsics.checkNotNullParameter(ad, "ad");
        // The ad is cached even if the phase left LOADING meanwhile, for example after being set
        // to DISABLED. Only LOADING is advanced to READY.
        AdManager.interstitialAd = ad;
        AdController s = AdManager.adState;
        if (s.phase == AdPhase.LOADING) s.phase = AdPhase.READY;
        AdEventLog adEvents = AdManager.adEvents;
        adEvents.report(AdEvent.LOADED, null);
    }
    @Override public final void onAdFailedToLoad(LoadAdError error) {
        int code = error.getCode();
        Log.w("SolnoRex", "interstitial failed: " + code);
        AdManager.interstitialAd = null;
        AdController s = AdManager.adState;
        // Returning to IDLE lets the next NOT_READY suppression or load call request again.
        // Otherwise the phase would stay in LOADING and block every load.
        if (s.phase == AdPhase.LOADING) s.phase = AdPhase.IDLE;
        AdEventLog adEvents = AdManager.adEvents;
        adEvents.report(AdEvent.LOAD_FAILED, String.valueOf(code));
    }
}

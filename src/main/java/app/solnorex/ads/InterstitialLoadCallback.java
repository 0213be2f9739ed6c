package app.solnorex.ads;

import android.util.Log;

import adsdk.AdError;

import kotlin.jvm.internal.Intrinsics;

import interstitial.AdLoadCallback;

import interstitial.InterstitialAd;

public final class InterstitialLoadCallback extends AdLoadCallback {
    public final AdManager adManager;
    public InterstitialLoadCallback(AdManager adManager) {
        super();
        this.adManager = adManager;
    }
    @Override public final void onAdLoaded(Object loadedAd) {
        InterstitialAd ad = (InterstitialAd) loadedAd;
        Intrinsics.checkNotNullParameter(ad, "ad");
        // The ad is cached even when the phase is no longer Loading. Only a Loading phase becomes
        // Ready, so Disabled is never overridden here.
        AdManager.interstitialAd = ad;
        AdController s = AdManager.adState;
        if (s.phase == AdPhase.LOADING) s.phase = AdPhase.READY;
        AdEventLog adEvents = AdManager.adEvents;
        adEvents.report(AdEvent.LOADED, null);
    }
    @Override public final void onAdFailedToLoad(AdError error) {
        int code = error.code;
        Log.w("SolnoRex", "interstitial failed: " + code);
        AdManager.interstitialAd = null;
        AdController s = AdManager.adState;
        // The cached ad is cleared and Loading returns to Idle, so the next NOT_READY suppression
        // or loadInterstitial call can request again.
        if (s.phase == AdPhase.LOADING) s.phase = AdPhase.IDLE;
        AdEventLog adEvents = AdManager.adEvents;
        adEvents.report(AdEvent.LOAD_FAILED, String.valueOf(code));
    }
}

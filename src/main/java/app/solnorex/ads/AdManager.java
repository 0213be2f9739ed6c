/*
 * Decides whether an interstitial may show now, loads one when needed, and applies the central ad
 * config. All state is static: the shared AdController holds phase, limits and counters, and
 * interstitialAd holds at most one cached ad. The load and show callbacks move the phase forward.
 * The phase runs IDLE → LOADING (loadInterstitial) → READY (load callback) → SHOWING
 * (showInterstitial) → back to IDLE (show callback or a thrown show). DISABLED overrides the phase
 * whenever applySettings finds ads or interstitials off.
 */
package app.solnorex.ads;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import kotlin.NoWhenBranchMatchedException;

import kotlin.Result;

import kotlin.Unit;


import com.google.android.gms.ads.AdRequest;

import kotlin.jvm.internal.Intrinsics;

import com.google.android.gms.ads.interstitial.InterstitialAd;

import kotlin.ResultKt;

/** Loads and shows the interstitial under the limits kept in AdController
 *  and applies AdConfig. */
public final class AdManager {

    public static final AdManager instance = new AdManager();

    public static final AdController adState = new AdController();
    /**
     * Every suppression, load, show and kill-switch event is reported here.
     */
    public static final AdEventLog adEvents = new AdEventLog(8);
    public static final Handler mainHandler = new Handler(Looper.getMainLooper());

    public static AdConfig settings = AdConfig.DEFAULT;
    /**
     * Stays false until the first applySettings call, and loadInterstitial does nothing before
     * then.
     */
    public static volatile boolean configured;
    public static InterstitialAd interstitialAd;
    public static boolean pendingLoad;
    public static boolean sessionReady;
    public static ActivityTask listener;

    /**
     * ActionRunnable and DeferredAction use this as the fallback config.
     */
    public static AdConfig defaultSettings() { return new AdConfig(false, false, false, new AdLimits()); } // disabled-until-configured

    /** Apply the central config. Turning ads off reports the kill switch and
     *  drops the cached interstitial; without interstitials the phase is Disabled. */
    public static void applySettings(AdConfig conf) {
        // The old flag must be read before settings is replaced, or the enabled-to-disabled
        // transition below could never be detected.
        final boolean wasEnabled = settings.adsEnabled;
        settings = conf;
        configured = true;
        adState.policy = conf.limits;
        boolean usableNow = conf.adsEnabled && conf.interstitialEnabled;
        // A usable config keeps a live phase such as LOADING or SHOWING, and only lifts DISABLED
        // back to IDLE.
        adState.phase = !usableNow
            ? AdPhase.DISABLED
            : (adState.phase == AdPhase.DISABLED ? AdPhase.IDLE : adState.phase);
        // This fires only on the transition from enabled to disabled. Re-applying an already
        // disabled config reports no second kill switch.
        if (wasEnabled && !conf.adsEnabled) {
            adEvents.report(AdEvent.KILL_SWITCH, null);
            interstitialAd = null;
            // A READY phase with no cached ad would leave loadInterstitial blocked, so READY falls
            // back to IDLE.
            adState.resetIfReady();
        }
        Log.i("SolnoRex", "ads: enabled=" + conf.adsEnabled
            + " banner=" + conf.bannerEnabled
            + " interstitial=" + conf.interstitialEnabled
            + " limits=" + conf.limits);
        // Observers are notified after every apply, even when nothing changed.
        if (listener != null) listener.invoke();
    }

    public final void showInterstitial(Activity activity, AdTrigger trigger) {
        Intrinsics.checkNotNullParameter(activity, "activity");
        // A finishing or destroyed activity cannot host the full-screen ad, so the call stops with
        // no report.
        if (activity.isFinishing() || activity.isDestroyed()) return;
        final long now = SystemClock.elapsedRealtime();
        final AdPhase phase = adState.phase;
        AdResult result;
        // Checks run in a fixed order and the first match wins. That order is disabled, ineligible
        // trigger, already showing, duplicate, launch grace, session cap, cooldown, too few
        // actions, not ready.
        decide: {
            if (phase == AdPhase.DISABLED) {
                result = new SuppressAction(AdBlockReason.DISABLED);
            } else if (!trigger.eligible) {
                result = new SuppressAction(AdBlockReason.INELIGIBLE_TRIGGER);
            } else if (phase == AdPhase.SHOWING) {
                result = new SuppressAction(AdBlockReason.ALREADY_SHOWING);
            } else {
                // The trigger time is recorded before any later check, so suppressed calls also
                // restart the 3 s window. For example, fires at 10_000, 12_500 and 15_000 are all
                // duplicates after the first.
                Long last = (Long) adState.triggerTimes.put(trigger, now);
                if (last != null && now - last < 3_000) {
                    result = new SuppressAction(AdBlockReason.DUPLICATE_TRIGGER);
                } else {
                    // If graceEnabled is false, every call falls to LAUNCH_GRACE. Otherwise, with
                    // launchGraceMs 60_000 and sessionStart 5_000, a call at 50_000 is in grace,
                    // and the limit checks begin at 65_000.
                    if (adState.graceEnabled && now - adState.sessionStart >= adState.policy.launchGraceMs) {
                        if (adState.showCount >= adState.policy.maxPerSession) {
                            result = new SuppressAction(AdBlockReason.SESSION_CAP);
                            break decide;
                        }
                        if (adState.hasShown && now - adState.lastShown < adState.policy.cooldownMs) {
                            result = new SuppressAction(AdBlockReason.COOLDOWN);
                            break decide;
                        }
                        if (adState.actionCount < adState.policy.minActionsBetween) {
                            result = new SuppressAction(AdBlockReason.TOO_FEW_ACTIONS);
                            break decide;
                        }
                        if (adState.phase != AdPhase.READY) {
                            result = new SuppressAction(AdBlockReason.NOT_READY);
                            break decide;
                        }
                        result = NoOpResult.INSTANCE;
                        break decide;
                    }
                    result = new SuppressAction(AdBlockReason.LAUNCH_GRACE);
                }
            }
        }
        if (result instanceof SuppressAction) {
            AdBlockReason reason = ((SuppressAction) result).reason;
            adEvents.report(AdEvent.SUPPRESSED, reason.name());
            // Only NOT_READY starts a load, so a request blocked for that reason prepares the next
            // attempt.
            if (reason == AdBlockReason.NOT_READY) loadInterstitial(activity);
            return;
        }
        // At this point result is either a SuppressAction, already handled, or NoOpResult, which
        // allows the show.
        if (!result.equals(NoOpResult.INSTANCE)) throw new NoWhenBranchMatchedException();
        final InterstitialAd loaded = interstitialAd;
        if (loaded == null) {
            // The phase was READY but no ad is cached. Moving to IDLE lets the following
            // loadInterstitial pass its phase check.
            adState.resetIfReady();
            loadInterstitial(activity);
            return;
        }
        // The cached ad is cleared before showing, so the same object is never shown twice and the
        // next show needs a fresh load.
        interstitialAd = null;
        InterstitialShowCallback showCallback = new InterstitialShowCallback();
        loaded.setFullScreenContentCallback(showCallback);
        // Phase and counters are set before show() is called. The show callbacks then find SHOWING
        // and can move it on.
        adState.phase = AdPhase.SHOWING;
        adState.hasShown = true;
        adState.lastShown = now;
        adState.showCount += 1;
        // Each show requires minActionsBetween new actions before the next one.
        adState.actionCount = 0;
        adEvents.report(AdEvent.SHOWN, trigger.name());
        Object showFailure;
        try {
            loaded.show(activity);
            showFailure = Unit.INSTANCE;
        } catch (Throwable t) {
            showFailure = ResultKt.createFailure(t);
        }
        // A throwing show() unwinds the phase as the show callbacks do. The attempt still counts
        // toward maxPerSession and the cooldown.
        if (showFailure instanceof Result.Failure) {
            // SHOWING becomes COOLDOWN, and resetIfReady then turns COOLDOWN into IDLE. From then
            // on only the lastShown time enforces the cooldown.
            if (adState.phase == AdPhase.SHOWING) adState.phase = AdPhase.COOLDOWN;
            adState.resetIfReady();
            adEvents.report(AdEvent.SHOW_FAILED, "THREW");
        }
    }

    /** Loads the interstitial when idle, under the session cap and no earlier
     *  than 30 s before the cooldown ends. */
    public final void loadInterstitial(Activity context) {
        Intrinsics.checkNotNullParameter(context, "context");
        if (!configured) return;
        if (adState.phase == AdPhase.DISABLED) return;
        final long now = SystemClock.elapsedRealtime();
        // Loading, ready, showing and cooldown phases all skip the load, so at most one request is
        // in flight and at most one ad is cached.
        if (adState.phase != AdPhase.IDLE) return;
        if (adState.showCount >= adState.policy.maxPerSession) return;
        // With cooldownMs 120_000 and lastShown 1_000_000, a load at 1_085_000 is skipped (85_000
        // < 90_000), and one at 1_090_000 proceeds.
        if (adState.hasShown && now - adState.lastShown < adState.policy.cooldownMs - 30_000L) return;
        if (adState.phase == AdPhase.IDLE) adState.phase = AdPhase.LOADING;
        adEvents.report(AdEvent.REQUESTED, null);
        final Context appCtx = context.getApplicationContext();
        Object loadRequest;
        try {
            InterstitialAd.load(appCtx, "ca-app-pub-0000000000000000/0000000000",
                new AdRequest.Builder().build(),
                new InterstitialLoadCallback(this));
            loadRequest = Unit.INSTANCE;
        } catch (Throwable t) {
            loadRequest = ResultKt.createFailure(t);
        }
        // A load that throws synchronously never reaches a callback. Moving back to IDLE lets a
        // later call retry instead of staying stuck in LOADING.
        if (loadRequest instanceof Result.Failure && adState.phase == AdPhase.LOADING) {
            adState.phase = AdPhase.IDLE;
        }
    }
}

/*
 * Both outcomes take the phase from SHOWING to COOLDOWN, and resetIfReady then takes it to IDLE.
 * The time-based cooldown still applies through lastShown. The failure case also logs the error
 * code and reports it to the event log.
 */
package app.solnorex.ads;

import android.util.Log;

import com.google.android.gms.ads.AdError;
import com.google.android.gms.ads.FullScreenContentCallback;

/** Full-screen content callbacks: dismissal or a failed show ends the showing phase. */
public final class InterstitialShowCallback extends FullScreenContentCallback {
    @Override
    public final void onAdDismissedFullScreenContent() {
        AdController s = AdManager.adState; if (s.phase == AdPhase.SHOWING) s.phase = AdPhase.COOLDOWN; s.resetIfReady();
        AdManager.adEvents.report(AdEvent.DISMISSED, null);
    }
    @Override
    public final void onAdFailedToShowFullScreenContent(AdError error) {
        int code = error.getCode();
        Log.w("SolnoRex", "interstitial show failed: " + code);
        AdController s = AdManager.adState; if (s.phase == AdPhase.SHOWING) s.phase = AdPhase.COOLDOWN; s.resetIfReady();
        AdManager.adEvents.report(AdEvent.SHOW_FAILED, String.valueOf(code));
    }
}

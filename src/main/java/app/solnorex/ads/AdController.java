package app.solnorex.ads;

import java.util.HashMap;

/**
 * Interstitial state for the current session: phase, limits, show counters
 * and the last time each trigger fired. AdManager reads and updates it.
 */
public final class AdController {
    /**
     * Only applySettings moves the phase out of Disabled; no other shown code leaves it.
     */
    public AdPhase phase = AdPhase.IDLE;
    public AdLimits policy = new AdLimits();
    public long sessionStart;
    public long lastActionTime;
    public long lastShown;
    public int showCount;
    /**
     * This is compared against policy.minActionsBetween. AdManager resets it to 0 on every show.
     */
    public int actionCount;
    public boolean hasShown;    // gates the cooldown check
    public boolean standbyEligible;
    /**
     * Launch grace: set once the session clock has started. Until then every
     * trigger falls in the launch grace; afterwards no interstitial shows
     * within the first AdLimits.launchGraceMs ms after sessionStart.
     */
    public boolean graceEnabled;
    /** Per-trigger debounce: trigger → last time it fired (elapsedRealtime). */
    public final HashMap triggerTimes = new HashMap();

    /** Returns a ready or cooling-down phase to Idle. */
    public final void resetIfReady() {
        // Loading, Showing and Disabled are left unchanged, so this never cancels a load that is
        // in flight, a show in progress, or the kill switch.
        if (phase == AdPhase.READY || phase == AdPhase.COOLDOWN) {
            phase = AdPhase.IDLE;
        }
    }
}

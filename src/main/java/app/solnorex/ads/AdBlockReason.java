/*
 * Reasons an interstitial request was suppressed, reported by name to the event log.
 */
package app.solnorex.ads;

public enum AdBlockReason {
    DISABLED, INELIGIBLE_TRIGGER, ALREADY_SHOWING, DUPLICATE_TRIGGER,
    LAUNCH_GRACE, SESSION_CAP, COOLDOWN, TOO_FEW_ACTIONS, NOT_READY
}

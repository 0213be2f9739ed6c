/*
 * Ad and remote-config lifecycle events, listed in a fixed order.
 */
package app.solnorex.ads;

public enum AdEvent {
    REQUESTED, LOADED, LOAD_FAILED, SHOWN, DISMISSED, SHOW_FAILED,
    SUPPRESSED, CONFIG_ACCEPTED, CONFIG_REJECTED, CONFIG_STALE, KILL_SWITCH
}

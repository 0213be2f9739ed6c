/*
 * Interstitial lifecycle phases kept in AdController and advanced by AdManager and callbacks.
 */
package app.solnorex.ads;

public enum AdPhase { IDLE, LOADING, READY, SHOWING, COOLDOWN, DISABLED }

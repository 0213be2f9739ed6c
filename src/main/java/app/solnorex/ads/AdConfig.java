/*
 * Holds the ad on/off switches together with pacing limits, as immutable values compared field by
 * field. DEFAULT turns every switch off and uses the default limits. merge combines these settings
 * with a cloud copy: the switches always come from this object, and the limits are taken from
 * both. The two patterns describe a flat key/value object whose values are only booleans or
 * integers.
 */
package app.solnorex.ads;

import kotlin.jvm.internal.Intrinsics;
import kotlin.text.Regex;

public final class AdConfig {
    public final boolean adsEnabled;
    public final boolean interstitialEnabled;
    public final boolean bannerEnabled;
    public final AdLimits limits;

    /**
     * Every switch is off; the limits are 3 per session, 2 actions between, cooldown 600000 and
     * grace 45000.
     */
    public static final AdConfig DEFAULT = new AdConfig(false, false, false, new AdLimits());
    /**
     * Matches a whole object such as {"ads": true, "max": -3} or {}, with word-character keys and
     * integers of at most ten digits; nested objects, strings and decimals fail.
     */
    public static final Regex OBJECT_PATTERN = new Regex("^\\s*\\{\\s*(?:\"[A-Za-z0-9_]+\"\\s*:\\s*(?:true|false|-?\\d{1,10})\\s*,\\s*)*(?:\"[A-Za-z0-9_]+\"\\s*:\\s*(?:true|false|-?\\d{1,10})\\s*)?\\}\\s*$");
    /**
     * Group 1 captures the key and group 2 captures the raw value text, e.g. "max" and "-3".
     */
    public static final Regex PAIR_PATTERN = new Regex("\"([A-Za-z0-9_]+)\"\\s*:\\s*(true|false|-?\\d{1,10})");

    public AdConfig(boolean adsEnabled, boolean interstitialEnabled, boolean bannerEnabled, AdLimits limits) {
        this.adsEnabled = adsEnabled;
        this.interstitialEnabled = interstitialEnabled;
        this.bannerEnabled = bannerEnabled;
        this.limits = limits;
    }

    /**
     * The cloud side can lower the session cap and raise the gap and cooldown, but launch grace is
     * taken from it as is; e.g. local 3/2/600000/45000 with cloud 5/4/300000/10000 gives
     * 3/4/600000/10000.
     */
    public final AdConfig merge(AdConfig cloud) {
        AdLimits a = this.limits;
        AdLimits b = cloud.limits;
        return new AdConfig(this.adsEnabled, this.interstitialEnabled, this.bannerEnabled, new AdLimits(Math.min(a.maxPerSession, b.maxPerSession), Math.max(a.minActionsBetween, b.minActionsBetween), Math.max(a.cooldownMs, b.cooldownMs), b.launchGraceMs));
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdConfig)) {
            return false;
        }
        AdConfig o = (AdConfig) other;
        if (this.adsEnabled != o.adsEnabled) {
            return false;
        }
        if (this.interstitialEnabled != o.interstitialEnabled) {
            return false;
        }
        if (this.bannerEnabled != o.bannerEnabled) {
            return false;
        }
        // The limits are compared by AdLimits value equality, and null on both sides counts as
        // equal.
        return Intrinsics.areEqual(this.limits, o.limits);
    }

    @Override
    public final int hashCode() {
        int result = ((Boolean.hashCode(this.adsEnabled) * 31) + Boolean.hashCode(this.interstitialEnabled)) * 31;
        return ((result + Boolean.hashCode(this.bannerEnabled)) * 31) + this.limits.hashCode();
    }

    @Override
    public final String toString() {
        return "AdConfig(adsEnabled=" + this.adsEnabled + ", interstitialEnabled=" + this.interstitialEnabled + ", bannerEnabled=" + this.bannerEnabled + ", limits=" + this.limits + ')';
    }
}

/*
 * Immutable ad pacing limits: a session cap, the number of actions needed between ads, and two
 * long durations for the cooldown and the launch grace. Equality and hashing use all four fields.
 */
package app.solnorex.ads;

public final class AdLimits {
    public final long cooldownMs;
    public final int maxPerSession;
    public final int minActionsBetween;
    public final long launchGraceMs;

    /**
     * Defaults: at most 3 ads per session, 2 actions between them, cooldown 600000 and launch
     * grace 45000.
     */
    public AdLimits() {
        this(3, 2, 600000, 45000);
    }

    /**
     * The argument order differs from the field order, and cooldown is the third argument; callers
     * pass (max, minActions, cooldown, grace).
     */
    public AdLimits(int maxPerSession, int minActionsBetween, long cooldownMs, long launchGraceMs) {
        this.cooldownMs = cooldownMs;
        this.maxPerSession = maxPerSession;
        this.minActionsBetween = minActionsBetween;
        this.launchGraceMs = launchGraceMs;
    }

    @Override
    public final boolean equals(Object other) {
        if (this == other) {
            return true;
        }
        if (!(other instanceof AdLimits)) {
            return false;
        }
        AdLimits o = (AdLimits) other;
        if (this.cooldownMs != o.cooldownMs) {
            return false;
        }
        if (this.maxPerSession != o.maxPerSession) {
            return false;
        }
        if (this.minActionsBetween != o.minActionsBetween) {
            return false;
        }
        return this.launchGraceMs == o.launchGraceMs;
    }

    @Override
    public final int hashCode() {
        // Folds the fields in declaration order with multiplier 31, so equal limits always hash
        // alike.
        return (((((Long.hashCode(this.cooldownMs) * 31) + Integer.hashCode(this.maxPerSession)) * 31) + Integer.hashCode(this.minActionsBetween)) * 31) + Long.hashCode(this.launchGraceMs);
    }

    @Override
    public final String toString() {
        return "AdLimits(cooldownMs=" + this.cooldownMs + ", maxPerSession=" + this.maxPerSession + ", minActionsBetween=" + this.minActionsBetween + ", launchGraceMs=" + this.launchGraceMs + ')';
    }
}

package collections;

import java.util.Set;

import kotlin.collections.SetsKt;

/** kotlin.collections.emptySet(). */
public final class NoCache {
    public static final Set EMPTY = SetsKt.emptySet();
}

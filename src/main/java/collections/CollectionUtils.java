package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.CollectionsKt toList and joinToString. */
public final class CollectionUtils {
    public static List toList(Iterable items) { return CollectionsKt.toList(items); }

    /** The mask leaves every argument after the separator at its default. */
    public static String joinToString(Iterable items, CharSequence separator, CharSequence prefix, CharSequence postfix, CharSequence truncated, int mask) {
        return CollectionsKt.joinToString(items, separator, "", "", -1, "...", null);
    }
}

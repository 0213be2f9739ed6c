package collections;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault: a list capacity for an Iterable. */
public final class IterableUtils {
    public static int sizeHint(Iterable items) { return CollectionsKt.collectionSizeOrDefault(items, 10); }
}

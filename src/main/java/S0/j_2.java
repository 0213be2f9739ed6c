package S0;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.CollectionsKt.collectionSizeOrDefault: a list capacity for an Iterable. */
public final class j_2 {
    public static int s(Iterable items) { return CollectionsKt.collectionSizeOrDefault(items, 10); }
}

package collections;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.CollectionsKt.listOf over an array. */
public final class ArrayUtils {
    public static List asList(String[] values) { return CollectionsKt.listOf(values); }

    public static List listOf(String[] values) { return CollectionsKt.listOf(values); }
}

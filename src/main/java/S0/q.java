package S0;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.collections.emptyList(). */
public final class q {
    public static final List g = CollectionsKt.emptyList();
}

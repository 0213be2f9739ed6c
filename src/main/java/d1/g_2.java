package d1;

import kotlin.jvm.internal.Intrinsics;

/** kotlin.jvm.internal.Intrinsics.areEqual. */
public final class g_2 {
    public static boolean a(Object first, Object second) { return Intrinsics.areEqual(first, second); }
}

package S0;

import kotlin.collections.ArraysKt;

/** kotlin.collections.ArraysKt.plus for byte arrays. */
public final class g_2 {
    public static byte[] p(byte[] first, byte[] second) { return ArraysKt.plus(first, second); }
}

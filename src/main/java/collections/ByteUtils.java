package collections;

import java.util.List;

import kotlin.collections.ArraysKt;

/** kotlin.collections.ArraysKt for byte arrays. */
public final class ByteUtils {
    public static byte[] copyOfRange(byte[] bytes, int from, int to) { return ArraysKt.copyOfRange(bytes, from, to); }

    public static byte[] concat(byte[] first, byte[] second) { return ArraysKt.plus(first, second); }

    public static List toList(byte[] bytes) { return ArraysKt.toList(bytes); }
}

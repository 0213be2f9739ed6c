package S0;

import kotlin.collections.MapsKt;

/** kotlin.collections.MapsKt.mapCapacity: a hash map capacity for n entries. */
public final class t_2 {
    public static int R(int expectedSize) { return MapsKt.mapCapacity(expectedSize); }
}

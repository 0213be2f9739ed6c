package t1;

import java.util.List;

import kotlin.collections.CollectionsKt;

/** kotlin.ResultKt.createFailure (d) and kotlin.collections.listOf(element) (g). */
public final class b_2 {
    public static Object d(Throwable error) { return new R0.c_2(error); }

    public static List g(Object element) { return CollectionsKt.listOf(element); }
}

package F0;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** kotlin.io.CloseableKt.closeFinally: the end of a use { } block. */
public final class f_2 {
    public static void g(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}

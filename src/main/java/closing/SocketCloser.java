package closing;

import java.io.Closeable;

import kotlin.io.CloseableKt;

/** kotlin.io.CloseableKt.closeFinally: the end of a use { } block. */
public final class SocketCloser {
    public static void closeFinally(Closeable closeable, Throwable cause) { CloseableKt.closeFinally(closeable, cause); }
}

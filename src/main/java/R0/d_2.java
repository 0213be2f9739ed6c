package R0;

import results.Failure;

/** kotlin.Result.exceptionOrNull. */
public final class d_2 {
    public static Throwable a(Object result) { return Failure.exceptionOrNull(result); }
}

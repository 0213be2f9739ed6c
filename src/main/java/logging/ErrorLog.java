package logging;

import results.Failure;

/** kotlin.ResultKt.createFailure: the catch branch of runCatching. */
public final class ErrorLog {
    public static Object report(Throwable error) { return new Failure(error); }
}

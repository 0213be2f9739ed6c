package errors;

import results.Failure;

/** kotlin.ResultKt.createFailure: the catch branch of runCatching. */
public final class ErrorLog {
    public static Object createFailure(Throwable error) { return new Failure(error); }

    public static Object capture(Throwable error) { return new Failure(error); }
}

package core;

import results.Failure;

/** kotlin.Result.exceptionOrNull. */
public final class ResultCheck {
    public static Throwable exceptionOrNull(Object result) { return Failure.exceptionOrNull(result); }
}

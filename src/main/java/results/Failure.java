package results;

/** kotlin.Result.Failure: the failed outcome of a runCatching block, holding its throwable. */
public class Failure {
    public final Throwable exception;

    public Failure(Throwable exception) {
        this.exception = exception;
    }

    /** Result.exceptionOrNull: the throwable inside a failure, null for any other value. */
    public static Throwable exceptionOrNull(Object result) {
        return result instanceof Failure ? ((Failure) result).exception : null;
    }
}

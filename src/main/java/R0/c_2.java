package R0;

import results.Failure;

/** kotlin.Result.Failure as LinkCodec names it; t1.b_2.d builds it. */
public final class c_2 extends Failure {
    public c_2(Throwable exception) {
        super(exception);
    }
}

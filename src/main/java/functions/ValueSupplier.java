package functions;

import kotlin.jvm.functions.Function0;

/** kotlin.jvm.functions.Function0, implemented through get. */
public interface ValueSupplier extends Function0<Object> {
    Object get();

    @Override
    default Object invoke() {
        return get();
    }
}

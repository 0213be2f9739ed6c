package functions;

import kotlin.jvm.functions.Function2;

/** kotlin.jvm.functions.Function2, implemented through apply. */
public interface FoldOperation extends Function2<Object, Object, Object> {
    Object apply(Object first, Object second);

    @Override
    default Object invoke(Object first, Object second) {
        return apply(first, second);
    }
}

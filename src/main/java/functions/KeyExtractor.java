package functions;

import kotlin.jvm.functions.Function1;

/** kotlin.jvm.functions.Function1, implemented through match. */
public interface KeyExtractor extends Function1<Object, Object> {
    Object match(Object value);

    @Override
    default Object invoke(Object value) {
        return match(value);
    }
}

package functions;

/** The same Function1 as KeyExtractor, under the name LookupFunction's field uses. */
public interface UnaryFunction extends KeyExtractor {
}

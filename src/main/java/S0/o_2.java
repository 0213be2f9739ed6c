package S0;

import java.util.Iterator;

import kotlin.collections.CollectionsKt;
import kotlin.jvm.functions.Function0;
import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** A kotlin.sequences.Sequence: an Iterable's asSequence(), or findAll's chain of matches. */
public final class o_2 implements Sequence<Object> {
    public final Sequence<Object> source;

    public o_2(int kind, Iterable items) {
        this.source = CollectionsKt.asSequence(items);
    }

    /** Starts from the seed's match (found at once) and follows each match's next(). */
    public o_2(Function0<Object> seed) {
        Function1<Object, Object> next = match -> ((j1.f_2) match).next();
        this.source = SequencesKt.generateSequence(seed.invoke(), next);
    }

    @Override
    public Iterator<Object> iterator() {
        return source.iterator();
    }
}

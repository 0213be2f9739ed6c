package i1;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence.filter when keep is true, filterNot when it is false. */
public final class c_2 implements Sequence<Object> {
    public final Sequence<Object> source;

    public c_2(Sequence<Object> sequence, boolean keep, Function1 predicate) {
        this.source = keep ? SequencesKt.filter(sequence, predicate) : SequencesKt.filterNot(sequence, predicate);
    }

    @Override
    public Iterator<Object> iterator() {
        return source.iterator();
    }
}

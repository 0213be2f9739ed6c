package i1;

import java.util.Iterator;

import kotlin.jvm.functions.Function1;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

/** Sequence.map. */
public final class j_2 implements Sequence<Object> {
    public final Sequence<Object> source;

    public j_2(Sequence<Object> sequence, Function1 transform) {
        this.source = SequencesKt.map(sequence, transform);
    }

    @Override
    public Iterator<Object> iterator() {
        return source.iterator();
    }
}

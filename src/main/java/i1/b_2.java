package i1;

import java.util.Iterator;

import kotlin.sequences.Sequence;

/** A sequence's iterator. */
public class b_2 implements Iterator<Object> {
    public final Iterator<Object> source;

    public b_2(Sequence<Object> sequence) {
        this.source = sequence.iterator();
    }

    @Override
    public boolean hasNext() {
        return source.hasNext();
    }

    @Override
    public Object next() {
        return source.next();
    }
}

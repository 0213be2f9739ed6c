package i1;

import kotlin.sequences.Sequence;

/** The iterator of findAll's sequence of matches. */
public final class d_2 extends b_2 {
    public d_2(Sequence<Object> sequence) {
        super(sequence);
    }
}

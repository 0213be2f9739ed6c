package ranges;

import kotlin.ranges.IntProgression;

/** kotlin.ranges.IntProgression: the ints from first to last by step. */
public class NumberProgression implements Iterable<Integer> {
    public final IntProgression progression;

    public NumberProgression(int first, int last, int step) {
        this.progression = IntProgression.Companion.fromClosedRange(first, last, step);
    }

    @Override
    public ProgressionIterator iterator() {
        return new ProgressionIterator(progression.iterator());
    }
}

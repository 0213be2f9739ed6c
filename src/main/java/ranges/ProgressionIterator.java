package ranges;

import java.util.Iterator;

import kotlin.collections.IntIterator;

/** kotlin.ranges.IntProgressionIterator; hasMore tells whether nextInt has another value. */
public final class ProgressionIterator implements Iterator<Integer> {
    public final IntIterator source;
    public boolean hasMore;

    public ProgressionIterator(IntIterator source) {
        this.source = source;
        this.hasMore = source.hasNext();
    }

    public int nextInt() {
        int value = source.nextInt();
        hasMore = source.hasNext();
        return value;
    }

    @Override
    public boolean hasNext() { return hasMore; }

    @Override
    public Integer next() { return nextInt(); }
}

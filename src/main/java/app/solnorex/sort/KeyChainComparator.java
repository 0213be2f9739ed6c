/*
 * Compares two objects by a chain of key extractors and returns the first non-zero result. Objects
 * equal under every key compare as 0, and so does any pair when the chain is empty.
 */
package app.solnorex.sort;

import kotlin.jvm.functions.Function1;

import java.util.Comparator;

public final class KeyChainComparator implements Comparator {
    public final Function1[] extractors;

    public KeyChainComparator(Function1[] extractors) {
        this.extractors = extractors;
    }

    @Override // java.util.Comparator
    public final int compare(Object first, Object second) {
        int compareTo;
        int result = 0;
        for (Function1 keyExtractor : this.extractors) {
            Comparable left = (Comparable) keyExtractor.invoke(first);
            Comparable right = (Comparable) keyExtractor.invoke(second);
            // Identical keys, including two nulls, count as equal without calling compareTo. A
            // null key sorts before any non-null key, so null against 1 gives -1.
            if (left != right) {
                if (left == null) {
                    compareTo = -1;
                } else if (right == null) {
                    compareTo = 1;
                } else {
                    compareTo = left.compareTo(right);
                }
            } else {
                compareTo = 0;
            }
            if (compareTo != 0) {
                result = compareTo;
                break;
            }
        }
        return result;
    }
}

/*
 * Orders PeerInfo values by their ip string, with a null ip sorting first; arguments that are not
 * PeerInfo throw ClassCastException.
 */
package app.solnorex.ads;

import java.util.Comparator;

public final class NameComparator implements Comparator {
    @Override
    public final int compare(Object a, Object b) {
        String left = ((PeerInfo) a).ip;
        String right = ((PeerInfo) b).ip;
        // Same reference, including both null, counts as equal.
        if (left == right) {
            return 0;
        }
        if (left == null) {
            return -1;
        }
        if (right == null) {
            return 1;
        }
        return ((Comparable) left).compareTo(right);
    }
}

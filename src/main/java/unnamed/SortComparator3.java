package unnamed;

import java.util.Comparator;

public final class SortComparator3 implements Comparator<Object> {
    public final int kind;

    public SortComparator3(int kind) {
        this.kind = kind;
    }

    @Override
    public final int compare(Object first, Object second) {
        switch (this.kind) {
            case 0: {
                Bounds2 left = (Bounds2) first;
                Bounds2 right = (Bounds2) second;
                // Ascending by order.
                return left.order - right.order;
            }
            case 1: {
                // Group by initial ("#" sorts last), then by sort key.
                IndexedEntry left = (IndexedEntry) first;
                IndexedEntry right = (IndexedEntry) second;
                // Initials and sort keys are compared with String.compareTo, which orders by
                // character code rather than by locale.
                return !left.initial.equals(right.initial) ? (left.initial.equals("#") ? 1 : (right.initial.equals("#") ? -1 : left.initial.compareTo(right.initial))) : left.sortKey.compareTo(right.sortKey);
            }
            default: {
                // Shorter names first, then alphabetical.
                IndexedEntry left = (IndexedEntry) first;
                IndexedEntry right = (IndexedEntry) second;
                // The tie on equal length uses String.compareTo, so upper-case names come before
                // lower-case ones.
                return left.item.name.length() != right.item.name.length() ? left.item.name.length() - right.item.name.length() : left.item.name.compareTo(right.item.name);
            }
        }
    }
}

/*
 * Compares objects in one of three ways chosen by kind. Kind 0 orders Bounds2 by left ascending.
 * Kind 1 orders DeviceEntry by name, with "#" last, then by description. Any other kind orders
 * DeviceEntry by title length, then by title.
 */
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
                // Plain subtraction: left 10 against 30 gives -20, so the smaller left comes
                // first.
                return left.left - right.left;
            }
            case 1: {
                // Group by initial ("#" sorts last), then by sort key.
                DeviceEntry left = (DeviceEntry) first;
                DeviceEntry right = (DeviceEntry) second;
                // When both names are "#", the equals check matches and description decides the
                // order.
                return !left.name.equals(right.name) ? (left.name.equals("#") ? 1 : (right.name.equals("#") ? -1 : left.name.compareTo(right.name))) : left.description.compareTo(right.description);
            }
            default: {
                // Shorter names first, then alphabetical.
                DeviceEntry left = (DeviceEntry) first;
                DeviceEntry right = (DeviceEntry) second;
                // For example, "Ab" comes before "Bass" on length alone; titles of equal length
                // fall back to compareTo.
                return left.info.title.length() != right.info.title.length() ? left.info.title.length() - right.info.title.length() : left.info.title.compareTo(right.info.title);
            }
        }
    }
}

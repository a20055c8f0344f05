/*
 * Orders Integer indices into items by the geometry of the Bounds stored at those positions, so an
 * index list can be sorted without moving the Bounds themselves. Modes 0 and 1 run the same
 * comparison.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

/**
 * 给 items 的下标排序：mode 0、1 按 Bounds 的竖直中点，相同时按下标；其它按左边。
 */
public final class PositionComparator implements Comparator {
    public final int mode;
    public final List items;

    public PositionComparator(ArrayList items, int mode) {
        this.mode = mode;
        this.items = items;
    }

    @Override
    public int compare(Object leftObj, Object rightObj) {
        switch (mode) {
            case 0: {
                Integer left = (Integer) leftObj;
                Integer right = (Integer) rightObj;

                Bounds a = (Bounds) items.get(left);

                Bounds b = (Bounds) items.get(right);
                // This is the vertical midpoint: top 10 and bottom 30 give 20.0, so a box spanning
                // 12 to 26 (19.0) sorts before it.
                double ta = (a.top + a.bottom) / 2.0;
                double tb = (b.top + b.bottom) / 2.0;
                int r = Double.compare(ta, tb);
                // Equal midpoints fall back to comparing the indices themselves, which makes the
                // order total and deterministic.
                if (r == 0) r = Integer.compare(left, right);
                return r;
            }
            case 1: {
                Integer headA = (Integer) leftObj;
                Integer headB = (Integer) rightObj;

                Bounds b = (Bounds) items.get(headA);

                Bounds d = (Bounds) items.get(headB);
                double t = (b.top + b.bottom) / 2.0;
                double s = (d.top + d.bottom) / 2.0;
                int r = Double.compare(t, s);
                if (r == 0) r = Integer.compare(headA, headB);
                return r;
            }
            default: {
                Integer x = (Integer) leftObj;
                Integer y = (Integer) rightObj;

                Bounds bx = (Bounds) items.get(x);
                // Only left edges are compared, so equal left edges return 0 with no index
                // tie-break.
                return Double.compare(bx.left, ((Bounds) items.get(y)).left);
            }
        }
    }
}

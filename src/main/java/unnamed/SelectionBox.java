/*
 * Holds a rectangle, an index that starts at -1, and a selected flag.
 */
package unnamed;

import android.graphics.RectF;

public final class SelectionBox {
    public final RectF bounds;
    public int index = -1;
    public boolean selected;

    public SelectionBox(RectF bounds) {
        this.bounds = bounds;
    }
}

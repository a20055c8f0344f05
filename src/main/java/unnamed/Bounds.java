package unnamed;

/**
 * The four edges of a box, with right = left + width and bottom = top + height.
 */
public final class Bounds {
    public final double left, top, right, bottom;

    public Bounds(RectBounds r) {
        left = r.left;
        top = r.top;
        right = r.left + r.width;
        bottom = r.top + r.height;
    }
}

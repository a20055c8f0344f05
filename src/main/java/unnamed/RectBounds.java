/*
 * A mutable rectangle stored as left, top, width and height in doubles, carrying display flags, an
 * index, a colour index, an optional sample array and count and scale values. fromCorners builds
 * one from two corners, copy duplicates every field, and union grows a rectangle in place to cover
 * another.
 */
package unnamed;

public final class RectBounds {
    public double left, top, width, height;
    public boolean muted, selected, dirty, locked, hidden, highlighted;
    /**
     * index starts at -1 and scale at 1; copy carries both over unchanged.
     */
    public int index = -1;
    public int colorIndex;
    public boolean bold, italic, underlined, marked, flipped;
    public float[] samples;
    public int count;
    public int scale = 1;

    public RectBounds(double left2, double top2, double width2, double height2) {
        left = left2;
        top = top2;
        width = width2;
        height = height2;
    }

    /**
     * The corners are not reordered: if x2 < x1 the width comes out negative, for example (10, 0,
     * 4, 5) gives width -6.
     */
    public static RectBounds fromCorners(double x1, double y1, double x2, double y2) {
        return new RectBounds(x1, y1, x2 - x1, y2 - y1);
    }

    public RectBounds copy() {
        RectBounds r = new RectBounds(left, top, width, height);
        r.selected = selected; r.hidden = hidden; r.highlighted = highlighted; r.dirty = dirty;
        r.colorIndex = colorIndex; r.muted = muted; r.locked = locked;
        r.bold = bold; r.italic = italic; r.underlined = underlined;
        // The sample array is cloned so the copy and the original never share it; every other
        // field is a primitive copied by value.
        r.samples = samples == null ? null : samples.clone();
        r.count = count; r.scale = scale;
        r.flipped = flipped; r.index = index; r.marked = marked;
        return r;
    }

    /**
     * Example: (0, 0, 10, 10) united with (5, 5, 10, 10) becomes (0, 0, 15, 15).
     */
    public void union(RectBounds other) {
        double l = Math.min(left, other.left);
        double t = Math.min(top, other.top);
        double r = Math.max(left + width, other.left + other.width);
        double b = Math.max(top + height, other.top + other.height);
        left = l; top = t; width = r - l; height = b - t;
    }
}

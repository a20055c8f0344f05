package unnamed;

/**
 * A vertical run of ink: columns left..right, rows top..bottom (bottom exclusive). thick marks a
 * segment that was merged from neighbouring runs.
 */
public final class Segment {
    public int left, right, top, bottom;
    public boolean thick;

    public Segment(int left, int right, int top, int bottom) {
        this(false, left, right, top, bottom);
    }

    public Segment(boolean thick, int left, int right, int top, int bottom) {
        this.thick = thick;
        this.left = left;
        this.right = right;
        this.top = top;
        this.bottom = bottom;
    }

    public int height() {
        return bottom - top;
    }
}

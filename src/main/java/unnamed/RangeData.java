package unnamed;

/**
 * Plain mutable holder; nothing here checks or orders its fields.
 */
public final class RangeData {
    public double startX;
    public double endX;
    public int[] values;
}

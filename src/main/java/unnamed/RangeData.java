/*
 * Plain mutable holder of two doubles, top and bottom, and an int index array.
 */
package unnamed;

public final class RangeData {
    public double top;
    public double bottom;
    public int[] indices;
}

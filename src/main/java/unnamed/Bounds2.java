/*
 * Holds a rectangle's four integer edges as mutable public fields.
 */
package unnamed;

public final class Bounds2 {
    public int left;
    public int right;

    public int bottom;
    public int top;
}

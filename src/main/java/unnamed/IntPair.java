/*
 * Mutable pair of ints with no behaviour of its own.
 */
package unnamed;

public final class IntPair {
    public int left;
    public int right;
}

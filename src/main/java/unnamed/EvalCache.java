package unnamed;

/**
 * Per-thread scratch of ModelLoader: the slot buffers, and per tensor its channels (xIndex),
 * height (yIndex) and width (tags). The arrays start empty, never null.
 */
public final class EvalCache {
    public float[][] points = new float[0][];
    public int[] xIndex = new int[0];
    public int[] yIndex = new int[0];
    public int[] tags = new int[0];
}

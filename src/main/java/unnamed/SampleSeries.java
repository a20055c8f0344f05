package unnamed;

public final class SampleSeries {

    public double[] values = new double[0];
    public boolean[] flags = new boolean[0];
    public double start;
    public double first;
    public double last;
    public double offsetY;
    public double scaleY;
    public double end;
    public double fillA;
    public double fillB;
    public double offsetX;
    public final java.util.ArrayList entries = new java.util.ArrayList();
    public double scaleX;

    public final double lastValue() {
        // Throws ArrayIndexOutOfBoundsException when values is empty, so callers need at least
        // one sample.
        return values[values.length - 1];
    }
}

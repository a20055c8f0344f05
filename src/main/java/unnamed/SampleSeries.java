package unnamed;

public final class SampleSeries {

    public double[] samples = new double[0];
    public boolean[] validFlags = new boolean[0];
    public double paddingTop;
    public double yMin;
    public double yMax;
    public double offsetY;
    public double scaleY;
    public double paddingLeft;
    public double xMin;
    public double xMax;
    public double offsetX;
    public final java.util.ArrayList entries = new java.util.ArrayList();
    public double scaleX;

    public final double lastSample() {
        // Throws ArrayIndexOutOfBoundsException when samples is empty, so callers need at least
        // one sample.
        return samples[samples.length - 1];
    }
}

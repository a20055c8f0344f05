/*
 * Mutable freehand stroke: style fields, a Path, a pointer id and coordinates stored as flat x, y
 * pairs.
 */
package unnamed;

import android.graphics.Path;

import java.util.Arrays;

public final class Stroke {
    public String toolName = "pen";
    public int color = 0xFFD90D0D;
    public float strokeWidth = 3;
    public float[] points = new float[16];
    public int pointCount;
    public Path path;
    public int pointerId = -1;

    public final void addPoint(float x, float y) {
        // pointCount counts floats; a point is dropped only when it lies within 0.05 of the
        // previous one on both axes, and the array doubles when full.
        if (pointCount < 2 || !(Math.abs(points[pointCount - 2] - x) < 0.05f)
                        || !(Math.abs(points[pointCount - 1] - y) < 0.05f)) {
            if (pointCount + 2 > points.length) {
                points = Arrays.copyOf(points, points.length * 2);
            }
            points[pointCount++] = x;
            points[pointCount++] = y;
        }
    }
}

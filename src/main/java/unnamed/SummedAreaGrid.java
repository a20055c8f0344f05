/*
 * Sums values over any rectangle of grid cells in constant time by using a two-dimensional
 * prefix-sum table. darkRatio converts a rectangle in pixels to cell bounds and divides
 * darkCount's sum by the number of covered cells.
 */
package unnamed;

import android.graphics.RectF;

/**
 * sums holds (rows+1) × (cols+1) entries in row-major order with stride cols+1.
 */
public final class SummedAreaGrid {
        public int cols;
        public float cellSize;
        public int rows;
        public int[] sums;
        public float width, height;

    /** 矩形覆盖到的格子内的平均值。 */
    public final float darkRatio(RectF rect) {
        // Starts are rounded down and ends rounded up, so partly covered cells count. Example:
        // cellSize 10, left 15 and right 31 give columns 1 up to 4, which is 3 cells.
        int x0 = (int) Math.floor(rect.left / cellSize);
        int y0 = (int) Math.floor(rect.top / cellSize);
        int x1 = (int) Math.ceil(rect.right / cellSize);
        int y1 = (int) Math.ceil(rect.bottom / cellSize);
        // The floor of 1 stops a division by zero. For a rectangle outside the grid, darkCount
        // returns 0, so the ratio is 0.
        int cellCount = Math.max(1, (Math.min(rows, y1) - Math.max(0, y0))
                * (Math.min(cols, x1) - Math.max(0, x0)));
        return (float) darkCount(x0, y0, x1, y1) / cellCount;
    }

    /** [x0, x1) × [y0, y1) 内的总和，坐标先裁到网格范围内。 */
    public final int darkCount(int x0, int y0, int x1, int y1) {
        x0 = Math.max(0, Math.min(cols, x0));
        y0 = Math.max(0, Math.min(rows, y0));
        x1 = Math.max(0, Math.min(cols, x1));
        y1 = Math.max(0, Math.min(rows, y1));
        // An empty range after clipping returns 0 before sums is indexed.
        if (x1 <= x0 || y1 <= y0) return 0;
        int stride = cols + 1;
        // 二维前缀和：四角相加减得到矩形内总和。
        return sums[y1 * stride + x1]
                - sums[y0 * stride + x1]
                - sums[y1 * stride + x0]
                + sums[y0 * stride + x0];
    }

    }

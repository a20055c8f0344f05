package unnamed;

import android.graphics.RectF;

/**
 * prefixSums holds (rows+1) × (columns+1) entries in row-major order with stride columns+1.
 */
public final class SummedAreaGrid {
        public int columns;
        public float cellSize;
        public int rows;
        public int[] prefixSums;
        public float offsetX, offsetY;

    /** 矩形覆盖到的格子内的平均值。 */
    public final float coverageRatio(RectF rect) {
        int x0 = (int) Math.floor(rect.left / cellSize);
        int y0 = (int) Math.floor(rect.top / cellSize);
        // Partly covered cells count whole: floor on the start edge, ceil on the end edge.
        int x1 = (int) Math.ceil(rect.right / cellSize);
        int y1 = (int) Math.ceil(rect.bottom / cellSize);
        // Divides by the cells inside the grid, at least 1, so a rect fully outside returns 0
        // rather than dividing by zero.
        int cellCount = Math.max(1, (Math.min(rows, y1) - Math.max(0, y0))
                * (Math.min(columns, x1) - Math.max(0, x0)));
        return (float) sumRect(x0, y0, x1, y1) / cellCount;
    }

    /** [x0, x1) × [y0, y1) 内的总和，坐标先裁到网格范围内。 */
    public final int sumRect(int x0, int y0, int x1, int y1) {
        x0 = Math.max(0, Math.min(columns, x0));
        y0 = Math.max(0, Math.min(rows, y0));
        x1 = Math.max(0, Math.min(columns, x1));
        y1 = Math.max(0, Math.min(rows, y1));
        if (x1 <= x0 || y1 <= y0) return 0;
        int stride = columns + 1;
        // 二维前缀和：四角相加减得到矩形内总和。
        return prefixSums[y1 * stride + x1]
                - prefixSums[y0 * stride + x1]
                - prefixSums[y1 * stride + x0]
                + prefixSums[y0 * stride + x0];
    }

    }

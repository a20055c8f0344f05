/*
 * Turns a grayscale image into a black/white mask in which each byte below 150, read unsigned,
 * counts as black. Column counts and single-pixel lookups are then answered from that mask.
 */
package unnamed;

/** 灰度图二值化：灰度小于 150 记为黑 */
public final class BinaryBitmap {
    public final int width, height;
    public final byte[] pixels;   // 灰度像素
    public final boolean[] mask;

    public BinaryBitmap(int w, int h, byte[] p) {
        this.width = w; this.height = h; this.pixels = p;
        this.mask = new boolean[w * h];
        for (int i = 0; i < mask.length; i++) mask[i] = (p[i] & 0xff) < 150;
    }

    /** 等比缩到目标宽度再二值化；缩后高度不超过 100 时返回 null */
    public static BinaryBitmap create(ScaledImage s, int targetW) {
        // The height scales with the width ratio, so a 400x1000 image scaled to width 200 gives
        // height 500. Math.max keeps a zero source width from dividing by zero.
        int targetH = (int) (s.height * (double) targetW / Math.max(s.width, 1));
        if (targetH <= 100) return null;
        return new BinaryBitmap(targetW, targetH,
                ScaledImage.resampleBytes(s.pixels, s.width, 0, 0, s.width, s.height, targetW, targetH));
    }

    /** 第 x 列在 [y1, y2) 内的黑点数 */
    public final int countBlack(int x, int y1, int y2) {
        int n = 0;
        if (x < 0 || x >= width) return 0;
        // Rows are clamped to the image, so a range outside it counts nothing.
        for (int y = Math.max(0, y1); y < Math.min(height, y2); y++)
            if (mask[y * width + x]) n++;
        return n;
    }

    public final boolean isBlack(int x, int y) {
        // The index is row-major (y*width+x), and x and y must lie inside the image.
        return mask[y * width + x];
    }

}

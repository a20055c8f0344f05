package unnamed;

/**
 * Grey conversion tables of ScaledImage. wordTable holds, per channel (R, G, B blocks of 256),
 * the channel's share of linear-light luma in 16.16 fixed point on a 0..4096 scale; byteTable
 * turns a 0..4096 linear level back into an sRGB grey byte. A grey pixel r = g = b = v comes out
 * as v.
 */
public final class LookupTables {
    public static final int[] wordTable = new int[768];
    public static final byte[] byteTable = new byte[4097];

    static {
        // Rec. 709 luma weights; they sum to 1.
        double[] weights = {0.2126, 0.7152, 0.0722};
        for (int v = 0; v < 256; v++) {
            double s = v / 255.0;
            double linear = s <= 0.04045 ? s / 12.92 : Math.pow((s + 0.055) / 1.055, 2.4);
            for (int c = 0; c < 3; c++) {
                wordTable[c * 256 + v] = (int) Math.round(weights[c] * linear * 4096 * 65536);
            }
        }
        for (int i = 0; i <= 4096; i++) {
            double linear = i / 4096.0;
            double s = linear <= 0.0031308 ? linear * 12.92 : 1.055 * Math.pow(linear, 1 / 2.4) - 0.055;
            byteTable[i] = (byte) Math.round(s * 255);
        }
    }
}

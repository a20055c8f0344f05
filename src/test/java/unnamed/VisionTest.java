/*
 * Checks bar recognition and the small neural models behind it. tinyModel writes a model in the
 * YSM1 format into a little-endian buffer with all weights zero, so its output depends only on the
 * given biases. half encodes those biases as 16-bit floats. The cases recognise bars on the sample
 * PDF, check that grey levels survive ScaledImage, run a model directly, and put tiny models into
 * LayoutAnalyzer's static fields to check the marks it sets on bars.
 */
package unnamed;

import static org.junit.Assert.*;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class VisionTest {
    /**
     * A relative path, resolved against the process working directory.
     */
    static final File SAMPLE = new File("src/test/resources/sample-score.pdf");

    /** A YSM1 model: conv 3×3 → relu → pool → global max → dense to the given biases → softmax (8) or sigmoid (9). */
    static ModelLoader tinyModel(int last, float... biases) throws Exception {
        // 4096 bytes leaves room for the layers written; only the bytes up to the buffer's
        // position reach the loader.
        ByteBuffer b = ByteBuffer.allocate(4096).order(ByteOrder.LITTLE_ENDIAN);
        b.put(new byte[]{'Y', 'S', 'M', '1'}).putInt(8).putInt(8).putInt(7).putInt(6).putInt(6);
        b.putInt(1).putInt(0).putInt(-1).putInt(1).putInt(2).putInt(1).putInt(3).putInt(3).putInt(1);
        for (int i = 0; i < 2 * 9 + 2; i++) b.putShort((short) 0);
        b.putInt(2).putInt(1).putInt(-1).putInt(2);
        b.putInt(3).putInt(2).putInt(-1).putInt(3).putInt(2);
        b.putInt(4).putInt(3).putInt(-1).putInt(4);
        b.putInt(5).putInt(4).putInt(-1).putInt(5).putInt(biases.length).putInt(2);
        // The dense weights, biases.length × 2 of them, are all written as zero halves.
        for (int i = 0; i < biases.length * 2; i++) b.putShort((short) 0);
        for (float v : biases) b.putShort(half(v));
        b.putInt(last).putInt(5).putInt(-1).putInt(6);
        return ModelLoader.load(new ByteArrayInputStream(b.array(), 0, b.position()));
    }

    static short half(float v) {
        int bits = Float.floatToIntBits(v);
        int exp = ((bits >>> 23) & 0xff) - 127 + 15;
        // For example, 2.0f has exponent field 128, rebased to 16, with no mantissa bits, giving
        // 16<<10 = 0x4000. Zero is handled apart because the formula would give it a non-zero
        // exponent. Mantissa bits are cut, not rounded, which is exact for values such as 2 and
        // 12.
        return v == 0 ? 0 : (short) (((bits >>> 16) & 0x8000) | (exp << 10) | ((bits >>> 13) & 0x3ff));
    }

    @Test public void recognisesTheBarsOfARenderedPage() {
        BarCache cache = new BarCache(RuntimeEnvironment.getApplication().getFilesDir());
        // Renders and recognises the sample score's pages, caching results in the app's files
        // directory.
        PageLayout layout = ScoreUtil.recognizePdfPages(new NamedValue(cache, SAMPLE, cache.loadToken), 4, null);
        // Four systems of four bars, in reading order, each a page fraction.
        List<RectBounds> bars = layout.pages.get(0);
        assertEquals(16, bars.size());
        assertEquals(16, layout.order.size());
        RectBounds first = bars.get(0), fifth = bars.get(4);
        // Positions are fractions of a page 595 units wide: the first bar starts about 0.084 in
        // and is about 0.208 wide, within 0.01.
        assertEquals(50 / 595.0, first.left, 0.01);
        assertEquals(124 / 595.0, first.width, 0.01);
        // The fifth bar begins the second system, so it lies wholly below the first bar.
        assertTrue(fifth.top > first.top + first.height);
    }

    @Test public void greyPixelsKeepTheirLevel() {
        int[] argb = new int[256];
        // Grey level v goes into red, green and blue with full alpha, and the 256 values fill a
        // 16×16 image.
        for (int v = 0; v < 256; v++) argb[v] = 0xff000000 | v << 16 | v << 8 | v;
        ScaledImage image = ScaledImage.fromArgb(argb, 16, 16);
        // The low byte of each pixel must hold the same level.
        for (int v = 0; v < 256; v++) assertEquals(v, image.pixels[v] & 0xff);
    }

    @Test public void runsAModelAndAppliesItsMarks() throws Exception {
        ScaledImage image = ScaledImage.fromArgb(new int[64 * 64], 64, 64);
        // With zero weights the logits are just the biases 0, 2, 0, so softmax gives e²/(e²+2) ≈
        // 7.389/9.389 ≈ 0.787 for the middle class.
        float[] out = new ImageInferenceTask(tinyModel(8, 0, 2, 0), image, new int[]{0, 0, 32, 32}).call();
        assertEquals(0.787f, out[1], 0.01f);
        assertEquals(1f, out[0] + out[1] + out[2], 1e-4f);
        // A bar-line model sure of "repeat start" and a mark model sure of nothing set the marks
        // that follow mode reads.
        LayoutAnalyzer.rectModel1 = tinyModel(8, 0, 12, 0);
        LayoutAnalyzer.vertModel1 = tinyModel(8, 12, 0, 0);
        // Under the sigmoid, 12 gives about 0.99999 and -12 about 0.00001, so only the second
        // output is on.
        LayoutAnalyzer.refineModel = tinyModel(9, -12, 12, -12, -12, -12);
        try {
            ArrayList<RectBounds> items = new ArrayList<>();
            items.add(new RectBounds(0.1, 0.2, 0.4, 0.1));
            items.add(new RectBounds(0.5, 0.2, 0.4, 0.1));
            LayoutAnalyzer.analyzeLayout(items, image);
            assertTrue(items.get(0).selected && items.get(1).selected);
            assertEquals(0, items.get(0).colorIndex);
            assertTrue(items.get(1).locked && !items.get(1).muted);
            assertEquals(1, LayoutAnalyzer.findBestScoreIndex(items.toArray(new RectBounds[0]), 1, 0, 2));
        } finally {
            // The static models are reset so later cases run without them.
            LayoutAnalyzer.rectModel1 = LayoutAnalyzer.vertModel1 = LayoutAnalyzer.refineModel = null;
        }
    }
}

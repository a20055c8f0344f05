/*
 * Shadow of PdfRenderer that loads the whole file into a PDFBox document. Each page reaches that
 * document through the shadow of the renderer it was opened from.
 */
package standins;

import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.Rect;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;

import java.awt.Color;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.FileInputStream;
import java.io.IOException;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF renderer (pdfium), which Robolectric lacks: Android's PdfRenderer
 * over Apache PDFBox. Page sizes are the crop boxes in points; render paints the page, scaled to
 * the bitmap, over the bitmap's pixels.
 */
@Implements(PdfRenderer.class)
public class ShadowPdfRenderer {
    @RealObject
    public PdfRenderer realRenderer;
    public PDDocument document;

    @Implementation
    protected void __constructor__(ParcelFileDescriptor input) throws IOException {
        document = Loader.loadPDF(new FileInputStream(input.getFileDescriptor()).readAllBytes());
    }

    @Implementation
    protected int getPageCount() {
        return document.getNumberOfPages();
    }

    @Implementation
    protected PdfRenderer.Page openPage(int index) {
        // Several pages may be open at once here. Android's PdfRenderer throws
        // IllegalStateException until the current page is closed.
        if (index < 0 || index >= getPageCount()) throw new IllegalArgumentException("Invalid page index");
        return ReflectionHelpers.callConstructor(PdfRenderer.Page.class,
                ClassParameter.from(PdfRenderer.class, realRenderer), ClassParameter.from(int.class, index));
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }


    /** PdfRenderer.Page: the size and the rendering of one page. */
    @Implements(PdfRenderer.Page.class)
    public static class ShadowPage {
        public ShadowPdfRenderer owner;
        public int index;

        @Implementation
        protected void __constructor__(PdfRenderer renderer, int index) {
            this.owner = Shadow.extract(renderer);
            this.index = index;
        }

        public PDRectangle box() {
            return owner.document.getPage(index).getCropBox();
        }

        @Implementation
        protected int getIndex() {
            return index;
        }

        @Implementation
        protected int getWidth() {
            return Math.round(box().getWidth());
        }

        @Implementation
        protected int getHeight() {
            return Math.round(box().getHeight());
        }

        @Implementation
        protected void render(Bitmap destination, Rect destClip, Matrix transform, int renderMode) throws IOException {
            int w = destination.getWidth(), h = destination.getHeight();
            float sx = w / box().getWidth(), sy = h / box().getHeight();
            float tx = 0, ty = 0;
            // Only the matrix's scale and translation are used, so rotation or skew is dropped;
            // Android applies the whole transform. renderMode is ignored.
            if (transform != null) {
                float[] v = new float[9];
                transform.getValues(v);
                sx = v[Matrix.MSCALE_X];
                sy = v[Matrix.MSCALE_Y];
                tx = v[Matrix.MTRANS_X];
                ty = v[Matrix.MTRANS_Y];
            }
            BufferedImage layer = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
            Graphics2D g = layer.createGraphics();
            // PDFBox clears the page area with the background colour first: keep it transparent.
            g.setBackground(new Color(0, 0, 0, 0));
            g.translate(tx, ty);
            new PDFRenderer(owner.document).renderPageToGraphics(index, g, sx, sy);
            g.dispose();
            int[] over = layer.getRGB(0, 0, w, h, null, 0, w);
            int[] under = new int[w * h];
            destination.getPixels(under, 0, w, 0, 0, w, h);
            for (int i = 0; i < under.length; i++) {
                if (destClip != null && !destClip.contains(i % w, i / w)) continue;
                under[i] = sourceOver(over[i], under[i]);
            }
            destination.setPixels(under, 0, w, 0, 0, w, h);
        }

        @Implementation
        protected void close() {
        }

        public static int sourceOver(int src, int dst) {
            int sa = src >>> 24;
            if (sa == 255) return src;
            if (sa == 0) return dst;
            int da = dst >>> 24;
            int oa = sa + da * (255 - sa) / 255;
            int out = oa << 24;
            for (int shift = 0; shift < 24; shift += 8) {
                int s = (src >> shift) & 255, d = (dst >> shift) & 255;
                int c = oa == 0 ? 0 : (s * sa + d * da * (255 - sa) / 255) / oa;
                out |= c << shift;
            }
            return out;
        }
    }
}

/*
 * Shadow of Android's PdfDocument in which finishPage turns each page's bitmap into a lossless
 * image that fills a PDFBox page. The written file therefore holds raster pages, where Android's
 * writer keeps drawn text and shapes as vectors.
 */
package standins;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.pdf.PdfDocument;

import java.awt.image.BufferedImage;
import java.io.IOException;
import java.io.OutputStream;
import java.util.ArrayList;
import java.util.List;

import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.pdmodel.PDPage;
import org.apache.pdfbox.pdmodel.PDPageContentStream;
import org.apache.pdfbox.pdmodel.common.PDRectangle;
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for the host's PDF writer, which Robolectric lacks: each page's Canvas draws into a
 * bitmap at twice the page size, which PDFBox writes as an image page of the page's size in points.
 */
@Implements(PdfDocument.class)
public class ShadowPdfDocument {
    public static final int SCALE = 2;
    public final PDDocument document = new PDDocument();
    public final List<PdfDocument.PageInfo> pages = new ArrayList<>();
    public Bitmap current;

    @Implementation
    protected void __constructor__() {
    }

    @Implementation
    protected PdfDocument.Page startPage(PdfDocument.PageInfo info) {
        current = Bitmap.createBitmap(info.getPageWidth() * SCALE, info.getPageHeight() * SCALE, Bitmap.Config.ARGB_8888);
        current.eraseColor(0xffffffff);
        Canvas canvas = new Canvas(current);
        canvas.scale(SCALE, SCALE);
        return ReflectionHelpers.callConstructor(PdfDocument.Page.class,
                ClassParameter.from(Canvas.class, canvas), ClassParameter.from(PdfDocument.PageInfo.class, info));
    }

    @Implementation
    protected void finishPage(PdfDocument.Page page) throws IOException {
        PdfDocument.PageInfo info = page.getInfo();
        int w = current.getWidth(), h = current.getHeight();
        int[] pixels = new int[w * h];
        current.getPixels(pixels, 0, w, 0, 0, w, h);
        BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
        image.setRGB(0, 0, w, h, pixels, 0, w);
        PDPage pdfPage = new PDPage(new PDRectangle(info.getPageWidth(), info.getPageHeight()));
        document.addPage(pdfPage);
        try (PDPageContentStream content = new PDPageContentStream(document, pdfPage)) {
            content.drawImage(LosslessFactory.createFromImage(document, image), 0, 0, info.getPageWidth(), info.getPageHeight());
        }
        pages.add(info);
        current = null;
    }

    @Implementation
    protected void writeTo(OutputStream out) throws IOException {
        document.save(out);
    }

    @Implementation
    protected List<PdfDocument.PageInfo> getPages() {
        return pages;
    }

    @Implementation
    protected void close() throws IOException {
        document.close();
    }
}

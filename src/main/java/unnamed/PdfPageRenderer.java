/*
 * Renders PDF pages to bitmaps with process-wide caches. openRenderer keeps one open PdfRenderer
 * per file path, getPageCount caches page counts, and renderPage caches bitmaps by file name, page
 * and size. Every use of a renderer runs inside the shared lock, since a PdfRenderer can have only
 * one page open at a time. renderThumbnail works separately: it opens a renderer on the given
 * descriptor, draws the first page small and closes it.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.pdf.PdfRenderer;
import android.os.ParcelFileDescriptor;
import android.util.LruCache;

import java.io.File;
import java.io.IOException;
import java.util.LinkedHashMap;

public abstract class PdfPageRenderer {
    /**
     * Guards all PdfRenderer access, including the cached renderers handed out by openRenderer,
     * which does no locking of its own.
     */
    public static final Object lock = new Object();
    public static final RendererCache documentCache;
    /**
     * Maps file path to page count and is touched only while synchronized on the map itself.
     */
    public static final LinkedHashMap pageCountCache;
    public static final BitmapMemoryCache bitmapCache;

    static {
        RendererCache rendererCache = new RendererCache();
        documentCache = rendererCache;
        pageCountCache = new LinkedHashMap();
        bitmapCache = new BitmapMemoryCache(167772160, 1);
    }

    public static int getPageCount(File file) {
        Integer num;
        synchronized (pageCountCache) {
            num = (Integer) pageCountCache.get(file.getPath());
        }
        if (num != null) {
            return num.intValue();
        }
        // A failed open or count gives 0, which the check below keeps out of the cache, so the
        // next call tries again.
        synchronized (lock) {
            try {
                num = Integer.valueOf(openRenderer(file).getPageCount());
            } catch (Throwable unused) {
                num = 0;
            }
        }
        if (num.intValue() > 0) {
            synchronized (pageCountCache) {
                pageCountCache.put(file.getPath(), num);
            }
        }
        return num.intValue();
    }

    public static Bitmap renderPage(File file, int pageIndex, int maxWidth, int maxHeight) {
        if (maxWidth <= 0) {
            return null;
        }
        // The key uses the file name rather than the path, e.g. score.pdf#2#800x0, so two files
        // with the same name in different folders share entries.
        String str = file.getName() + "#" + pageIndex + "#" + maxWidth + "x" + maxHeight;
        LruCache lruCache = bitmapCache;
        Bitmap bitmap = (Bitmap) lruCache.get(str);
        if (bitmap != null && !bitmap.isRecycled()) {
            return bitmap;
        }
        // Checks the cache again under the lock, because another thread may have rendered the same
        // page while this one waited.
        synchronized (lock) {
            Bitmap cached = (Bitmap) lruCache.get(str);
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
            try {
                PdfRenderer renderer = openRenderer(file);
                // An out-of-range page index returns null without rendering; any exception while
                // opening or drawing also returns null.
                if (pageIndex < 0 || pageIndex >= renderer.getPageCount()) {
                    return null;
                }
                PdfRenderer.Page page = renderer.openPage(pageIndex);
                try {
                    float width = page.getWidth();
                    float height = page.getHeight();
                    // A positive maxHeight fits both bounds, otherwise only the width counts. A
                    // 612 by 792 page with 1224 by 0 gets scale 2 and becomes 1224 by 1584; with
                    // 1224 by 800 it gets about 1.0101 and becomes 618 by 800.
                    float scale = maxHeight > 0 ? Math.min(maxWidth / width, maxHeight / height) : maxWidth / width;
                    Bitmap rendered = Bitmap.createBitmap(Math.max(1, Math.round(width * scale)), Math.max(1, Math.round(height * scale)), Bitmap.Config.ARGB_8888);
                    // Pages can have transparent areas, so the bitmap is filled white first and
                    // the page is drawn over it.
                    rendered.eraseColor(Color.WHITE);
                    page.render(rendered, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    lruCache.put(str, rendered);
                    return rendered;
                } finally {
                    page.close();
                }
            } catch (Throwable unused) {
                return null;
            }
        }
    }

    public static PdfRenderer openRenderer(File file) throws IOException {
        String path = file.getPath();
        RendererCache rendererCache = documentCache;
        PdfRenderer pdfRenderer = (PdfRenderer) rendererCache.get(path);
        if (pdfRenderer != null) {
            return pdfRenderer;
        }
        // The renderer stays open in the cache for later calls.
        ParcelFileDescriptor descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY);
        PdfRenderer created;
        try {
            created = new PdfRenderer(descriptor);
        } catch (IOException | RuntimeException e) {
            // Closes the descriptor when the renderer cannot be built, since no renderer then owns
            // it.
            descriptor.close();
            throw e;
        }
        rendererCache.put(path, created);
        return created;
    }

    public static Bitmap renderThumbnail(ParcelFileDescriptor parcelFileDescriptor) {
        synchronized (lock) {
            try {
                PdfRenderer pdfRenderer = new PdfRenderer(parcelFileDescriptor);
                try {
                    if (pdfRenderer.getPageCount() < 1) {
                        pdfRenderer.close();
                        return null;
                    }
                    PdfRenderer.Page page = pdfRenderer.openPage(0);
                    Bitmap bitmap;
                    try {
                        // Fits page 0 into 340 by 470; a 612 by 792 page scales by about 0.556 to
                        // 340 by 440.
                        float scale = Math.min(340.0f / page.getWidth(), 470.0f / page.getHeight());
                        bitmap = Bitmap.createBitmap(Math.max(1, Math.round(page.getWidth() * scale)), Math.max(1, Math.round(page.getHeight() * scale)), Bitmap.Config.ARGB_8888);
                        bitmap.eraseColor(Color.WHITE);
                        page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY);
                    } finally {
                        page.close();
                    }
                    // The renderer is closed on every path, and PdfRenderer closes the descriptor
                    // it was given, so the caller's descriptor cannot be reused.
                    pdfRenderer.close();
                    return bitmap;
                } catch (Throwable th) {
                    try {
                        pdfRenderer.close();
                    } catch (Throwable closeError) {
                        th.addSuppressed(closeError);
                    }
                    throw th;
                }
            } catch (Throwable unused) {
                return null;
            }
        }
    }
}

/*
 * Runnable with two jobs chosen by its constructor. Mode 1 loads a PDF thumbnail from a JPEG cache
 * file or by rendering the document, then posts it through the library's main handler. Mode 0 asks
 * for confirmation before removing a marker. Fields are typed Object and cast back in run
 * according to mode, so each constructor's argument order decides what each field holds.
 */
package unnamed;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import java.io.File;
import java.io.FileOutputStream;

public final class TaskRunnable implements Runnable {
    public final Object callback;
    public final Object list;
    public final Object name;
    public final Object entry;
    public final Object owner;
    public final int mode;

    @Override
    public void run() {
        // Any nonzero mode takes the thumbnail path, and only the PdfLibrary constructor sets mode
        // 1.
        if (mode != 0) {
            // 先读缓存的缩略图，没有则从文档生成并写入缓存
            File file = new File(((PdfLibrary) owner).thumbDir, ((String) name) + ".jpg");
            // A cache file that exists but fails to decode yields null and falls through to
            // rendering.
            Bitmap bm = file.exists() ? BitmapFactory.decodeFile(file.getPath()) : null;
            if (bm == null) {
                ParcelFileDescriptor d = null;
                try {
                    Uri n = ((ImportedFile) entry).uri;
                    // Files with a URI open through the content resolver. Otherwise the first
                    // three characters of the relative path are dropped and the rest is resolved
                    // under libDir.
                    if (n != null)
                        d = ((PdfLibrary) owner).appContext.getContentResolver().openFileDescriptor(n, "r");
                    else
                        d = ParcelFileDescriptor.open(new File(((PdfLibrary) owner).libDir, ((String) list).substring(3)), ParcelFileDescriptor.MODE_READ_ONLY);
                    // Any exception while opening or rendering is swallowed and leaves bm null,
                    // while finally still closes the descriptor if it was opened.
                    bm = PdfPageRenderer.renderThumbnail(d);
                } catch (Throwable e) {
                } finally {if (d != null) try {
                    d.close();
                } catch (Throwable t) {
                }}

                // Only a freshly rendered bitmap is written back, as JPEG at quality 80, and write
                // errors are ignored.
                if (bm != null) {
                    try (FileOutputStream d2 = new FileOutputStream(file)) {
                        bm.compress(Bitmap.CompressFormat.JPEG, 80, d2);
                    } catch (Throwable e) {
                    }
                }
            }
            ((PdfLibrary) owner).mainHandler.post(new PreviewLoadTask(((PdfLibrary) owner), bm, ((String) name), (BitmapCallback) callback, 1));
            return;
        }
        PianoPanelView pianoViewController = (PianoPanelView) owner;
        Marker point = (Marker) name;
        DeviceConfig document = (DeviceConfig) list;
        Marker selectedPoint = (Marker) entry;
        KeyboardPanel btnsAdapter = (KeyboardPanel) callback;

            // The prompt shows point's title, but ItemRemovalListener receives selectedPoint and
            // the adapter to act on the option chosen.
            pianoViewController.showActionSheet("删除「" + point.title + "」？", null, new String[]{
                            "删除", "取消"
                    }, 0, new ItemRemovalListener(pianoViewController, document, selectedPoint, btnsAdapter)
            );
    }

    public TaskRunnable(PianoPanelView pianoViewController, Marker point, DeviceConfig document, Marker selectedPoint, KeyboardPanel btnsAdapter) {
        mode = 0;
        owner = pianoViewController;
        name = point;
        list = document;
        entry = selectedPoint;
        callback = btnsAdapter;
    }

    public TaskRunnable(PdfLibrary library, String fileName, ImportedFile existing, String relPath, BitmapViewCallback imageView) {
        mode = 1;
        owner = library;
        name = fileName;
        list = relPath;
        entry = existing;
        callback = imageView;
    }
}

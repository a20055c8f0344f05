/*
 * Checks that the AnnFile content provider serves files from the share directory under the app
 * cache by plain file name only. A real file gives one cursor row with its display name and byte
 * size, and it opens for reading. A parent reference, a subdirectory and a missing name each give
 * an empty cursor, and openFile throws FileNotFoundException for them.
 */
package cn.torrolix.yueshou.android;

import static org.junit.Assert.*;

import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.OpenableColumns;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AnnFileTest {
    @Test public void servesSharedFilesByNameOnly() throws Exception {
        Context ctx = RuntimeEnvironment.getApplication();
        File dir = new File(ctx.getCacheDir(), "share");
        dir.mkdirs();
        // The directory holds one file and one subdirectory, so the test can check that a
        // directory name is refused as well as a missing one.
        new File(dir, "sub").mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(dir, "谱.pdf"))) { out.write("%PDF-1".getBytes()); }
        // setupContentProvider attaches the provider under the same authority that the URIs below
        // use.
        AnnFile p = Robolectric.setupContentProvider(AnnFile.class, "yueshou.share.example");

        // Uri.encode percent-encodes the non-ASCII name, so the provider must decode the path back
        // to the file name to find it.
        Uri good = Uri.parse("content://yueshou.share.example/" + Uri.encode("谱.pdf"));
        try (Cursor c = p.query(good, null, null, null, null)) {
            assertTrue(c.moveToFirst());
            assertEquals("谱.pdf", c.getString(c.getColumnIndex(OpenableColumns.DISPLAY_NAME)));
            // Six is the byte count of "%PDF-1", which was written above.
            assertEquals(6, c.getLong(c.getColumnIndex(OpenableColumns.SIZE)));
        }
        try (ParcelFileDescriptor fd = p.openFile(good, "r");
             FileInputStream in = new FileInputStream(fd.getFileDescriptor())) {
            assertEquals("%PDF-1", new String(in.readAllBytes()));
        }
        // ".." points out of the share directory, "sub" is a directory and missing.pdf does not
        // exist.
        for (String bad : new String[]{"..", "sub", "missing.pdf"}) {
            Uri u = Uri.parse("content://yueshou.share.example/" + bad);
            try (Cursor c = p.query(u, null, null, null, null)) { assertEquals(0, c.getCount()); }
            // fail(bad) is reached only if openFile returns, and it names the entry that was
            // wrongly served.
            try { p.openFile(u, "r"); fail(bad); } catch (FileNotFoundException expected) { }
        }
    }
}

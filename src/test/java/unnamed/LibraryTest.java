/*
 * Exercises the score library in three areas: the title table that folds and romanises titles,
 * importing picked files and images into the app's own folder, and listing a folder chosen through
 * the Storage Access Framework. FakeTree serves a fixed document tree through a content provider,
 * so the folder case needs no real storage. paths turns the library's files into their tags for
 * comparison. Each case starts the activity and reads the shared PdfLibrary.instance once the
 * background work it started has finished.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.ClipData;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.ParcelFileDescriptor;
import android.provider.DocumentsContract.Document;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileNotFoundException;
import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LibraryTest {
    /** A chosen folder: 乐谱/{a.pdf, sub/b.pdf, notes.txt}. */
    public static class FakeTree extends ContentProvider {
        @Override public boolean onCreate() { return true; }
        @Override public Cursor query(Uri uri, String[] projection, String s, String[] a, String o) {
            MatrixCursor c = new MatrixCursor(projection);
            // A URI not ending in /children asks for the tree's own document, which is answered
            // with its display name alone.
            if (!uri.getPath().endsWith("/children")) { c.addRow(new Object[]{"乐谱"}); return c; }
            // In a child-documents URI built by DocumentsContract, the path is tree/{tree
            // id}/document/{parent id}/children, so segment 3 is the parent. root lists the top
            // level; anything else lists the sub folder.
            if (uri.getPathSegments().get(3).equals("root")) {
                c.addRow(new Object[]{"a", "a.pdf", "application/pdf", 100L, 1L});
                c.addRow(new Object[]{"sub", "sub", Document.MIME_TYPE_DIR, null, null});
                c.addRow(new Object[]{"n", "notes.txt", "text/plain", 5L, 1L});
            } else {
                c.addRow(new Object[]{"b", "b.pdf", "application/pdf", 100L, 1L});
            }
            return c;
        }
        @Override public ParcelFileDescriptor openFile(Uri uri, String mode) throws FileNotFoundException {
            // Every document opens as the sample score, whatever its name.
            return ParcelFileDescriptor.open(TestApp.SAMPLE.getAbsoluteFile(), ParcelFileDescriptor.MODE_READ_ONLY);
        }
        @Override public String getType(Uri uri) { return null; }
        @Override public Uri insert(Uri uri, ContentValues v) { return null; }
        @Override public int delete(Uri uri, String s, String[] a) { return 0; }
        @Override public int update(Uri uri, ContentValues v, String s, String[] a) { return 0; }
    }

    static ArrayList<String> paths(PdfLibrary lib) {
        ArrayList<String> out = new ArrayList<>();
        for (ImportedFile f : lib.files) out.add(f.tag);
        return out;
    }

    @Test public void textTableFoldsTitlesAndGivesPinyin() throws Exception {
        ScoreActivity a = TestApp.start();
        // Folding and pinyin need the table, which loads in the background; the wait allows up to
        // 10 s.
        assertTrue(TestApp.idle(() -> GzipStringTable.loaded, 10000));
        // The brackets are dropped and traditional 倫 becomes simplified 伦. Full-width Latin
        // letters fold to lower-case ASCII.
        assertEquals("晴天周杰伦", ScoreUtil.normalizeTitle("晴天（周杰倫）"));
        assertEquals("live", ScoreUtil.normalizeTitle("Ｌｉｖｅ"));
        PdfLibrary lib = PdfLibrary.instance;
        byte[] pdf = ScoreSession.readFile(TestApp.SAMPLE);
        lib.savePdf(pdf, "一路向北.pdf");
        lib.savePdf(pdf, "Yesterday.pdf");
        lib.savePdf(pdf, "8 Mile.pdf");
        lib.rebuildIndex();
        // ylxb are the pinyin initials of 一路向北, so suggestions match on initials.
        assertEquals("一路向北", lib.suggest("ylxb").get(0).title);
        assertEquals("谱库", lib.suggest("ylxb").get(0).subtitle);
        // The library page: A–Z by pinyin, "#" last.
        ArrayList<DeviceEntry> rows = lib.search("");
        // Yesterday and 一路向北 (yi) both sort under Y, with Yesterday first. 8 Mile starts with a
        // digit and lands in the # group at the end.
        assertEquals("Y", rows.get(0).name);
        assertEquals("Yesterday", rows.get(0).info.title);
        assertEquals("一路向北", rows.get(1).info.title);
        assertEquals("#", rows.get(2).name);
        assertEquals(1, lib.search("yes").size());
    }

    @Test public void importsPickedFilesAndImagesWithoutOverwriting() throws Exception {
        ScoreActivity a = TestApp.start();
        File png = new File(a.getCacheDir(), "photo.png");
        Bitmap bitmap = Bitmap.createBitmap(40, 60, Bitmap.Config.ARGB_8888);
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, bytes);
        ScoreSession.writeFile(png, bytes.toByteArray());
        File txt = new File(a.getCacheDir(), "note.txt");
        ScoreSession.writeFile(txt, "hello".getBytes());
        Intent data = new Intent();
        ClipData clip = ClipData.newRawUri("", Uri.fromFile(TestApp.SAMPLE.getAbsoluteFile()));
        clip.addItem(new ClipData.Item(Uri.fromFile(png)));
        clip.addItem(new ClipData.Item(Uri.fromFile(txt)));
        clip.addItem(new ClipData.Item(Uri.fromFile(TestApp.SAMPLE.getAbsoluteFile())));
        data.setClipData(clip);
        // Request code 71 carries the picked files. The clip holds the sample, a PNG, a text file
        // and the sample again.
        a.onActivityResult(71, Activity.RESULT_OK, data);
        PdfLibrary lib = PdfLibrary.instance;
        assertTrue(TestApp.idle(() -> lib.size() == 3, 10000));
        // The PNG is converted to photo.pdf. The second copy of the sample gets a (2) suffix
        // instead of replacing the first, and the text file is left out.
        assertEquals("[my/photo.pdf, my/sample-score (2).pdf, my/sample-score.pdf]", paths(lib).toString());
        assertEquals("导入了 3 份谱（1 份不是谱，没导入）", a.messageView.getText().toString());
        assertTrue(PdfLibrary.isPdf(ScoreSession.readFile(new File(lib.libDir, "photo.pdf"))));
        // A hidden hit leaves the index.
        PageInfo hit = new PageInfo("photo", "my/photo.pdf");
        a.openSongPanel(1, "");
        a.songPanel.hideHit(hit);
        // Hiding a hit removes that score from the index, taking the count from 3 to 2.
        assertEquals(2, lib.size());
    }

    @Test public void listsTheChosenFolderAndForgetsIt() throws Exception {
        // Registers FakeTree under the authority tree.example, so content URIs with that authority
        // reach it.
        Robolectric.setupContentProvider(FakeTree.class, "tree.example");
        ScoreActivity a = TestApp.start();
        // The 全部谱子 page's link starts the folder picker.
        a.openSongPanel(5, "");
        a.songPanel.chooseFolderButton.performClick();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, shadowOf(a).getNextStartedActivityForResult().intent.getAction());
        Uri tree = Uri.parse("content://tree.example/tree/root");
        Intent data = new Intent().setData(tree);
        // Request code 72 carries the chosen tree URI as the intent's data.
        a.onActivityResult(72, Activity.RESULT_OK, data);
        PdfLibrary lib = PdfLibrary.instance;
        assertTrue(TestApp.idle(() -> !lib.loading, 10000));
        assertEquals("乐谱", lib.treeName);
        // Folder files are tagged dir/ plus their path inside the tree, and notes.txt is skipped
        // because it is not a PDF.
        assertEquals("[dir/a.pdf, dir/sub/b.pdf]", paths(lib).toString());
        // The subtitle joins the tree name and the sub folder with " / ".
        assertEquals("乐谱 / sub", lib.suggest("b").get(0).subtitle);
        // Opening a folder score copies it in under its content sha.
        String sha = lib.resolveThumbPath("dir/sub/b.pdf");
        assertTrue(a.player.hasPdf(sha));
        lib.clearLibFolder();
        assertFalse(PdfLibrary.hasLibFolder());
        // Once the folder is forgotten, its files leave the library and none are left.
        assertEquals(0, lib.size());
    }
}

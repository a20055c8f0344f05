/*
 * Drives the score annotation pen with synthetic touches sent to the shared AnnotationController
 * overlay, and checks what DrawingStorage keeps. The first test checks the stroke count through
 * undo and redo, and that leaving the mode keeps the drawing. The second shares the annotated
 * score, then renders the resulting PDF with PDFBox to check that the stroke's colour is drawn
 * into the page. Each test first calls songOnScreen, then drawStroke; strokes reads the saved page
 * file.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.ViewGroup;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import java.awt.image.BufferedImage;
import java.io.File;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.rendering.PDFRenderer;
import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class AnnotationTest {
    /** A setlist song on screen, one page at a time, with the test past the licence wall. */
    static ScoreActivity songOnScreen() throws Exception {
        // The preference is written before the app starts so the new activity reads it; it gives
        // the one-page-at-a-time view named above.
        RuntimeEnvironment.getApplication().getSharedPreferences("pujia", 0).edit().putInt("viewMode", 0).commit();
        ScoreActivity a = TestApp.withScores("夜曲");
        a.player.addToList(new PageInfo("夜曲", "my/夜曲.pdf"));
        // The added song is last in the current list, so its index is size - 1, and it opens at
        // page 0.
        a.player.goToSong(a.player.currentList().songs.size() - 1, 0);
        ViewGroup content = a.findViewById(android.R.id.content);
        // Taking the wall view out of the content leaves the score as the top view.
        content.removeView(content.findViewWithTag("shop.wall"));
        // Waits up to five seconds for the page bitmap, because it arrives through posted work
        // that idle lets run.
        TestApp.idle(() -> a.pageView.currentBitmap != null, 5000);
        return a;
    }

    static void touch(ScoreActivity a, int action, float x, float y) {
        long t = SystemClock.uptimeMillis();
        // Down time and event time are both now, and the last argument is a meta state of 0.
        MotionEvent e = MotionEvent.obtain(t, t, action, x, y, 0);
        // The event goes straight to the overlay, not through the window, so the view tree above
        // the overlay plays no part.
        AnnotationController.sharedInstance.overlay.dispatchTouchEvent(e);
        e.recycle();
    }

    static int strokes(ScoreActivity a, String key) throws Exception {
        // Page index 0 together with the page key names the file that DrawingStorage keeps for
        // that page.
        File file = DrawingStorage.pageFile(0, key);
        // An empty page has no file.
        if (!file.exists()) return 0;
        // The file holds UTF-8 JSON, and its strokes array has one entry per stroke.
        return new JSONObject(new String(ScoreSession.readFile(file), "UTF-8")).getJSONArray("strokes").length();
    }

    /** Opens the pen and draws one stroke on the first page; gives the page's key. */
    static String drawStroke(ScoreActivity a) {
        // runAction on the annotator turns pen mode on, which the next line checks.
        ScoreUtil.annotator.runAction(a);
        assertTrue(AnnotationController.sharedInstance.active);
        // One down, two moves and one up make a single stroke through (120,200), (160,220) and
        // (200,240).
        touch(a, MotionEvent.ACTION_DOWN, 120, 200);
        touch(a, MotionEvent.ACTION_MOVE, 160, 220);
        touch(a, MotionEvent.ACTION_MOVE, 200, 240);
        touch(a, MotionEvent.ACTION_UP, 200, 240);
        return AnnotationController.sharedInstance.pageKey;
    }

    @Test public void drawsOnAPageWithUndoAndRedo() throws Exception {
        ScoreActivity a = songOnScreen();
        String key = drawStroke(a);
        AnnotationController c = AnnotationController.sharedInstance;
        assertEquals(1, strokes(a, key));
        // Ids 5 and 6 act as undo and redo here, as the count going 1, 0, 1 shows, and each change
        // reaches the page file at once.
        new TaskRunnable2(c, 5).run();
        assertEquals(0, strokes(a, key));
        new TaskRunnable2(c, 6).run();
        assertEquals(1, strokes(a, key));
        // The rail's "done" leaves the mode; the drawing stays on the page.
        new TaskRunnable2(c, 7).run();
        assertFalse(c.active);
        // load takes the page key with "#0" appended, and the first element of its result lists
        // the strokes.
        assertEquals(1, DrawingStorage.load(key + "#0").first.size());
    }

    @Test public void sharesTheScoreAsAPdfThroughTheProvider() throws Exception {
        ScoreActivity a = songOnScreen();
        Stroke stroke = DrawingStorage.load(drawStroke(a) + "#0").first.get(0);
        // The PDF is built by background work, and the wait below ends when ScoreUtil.ready turns
        // false.
        ScoreUtil.shareTool.runAction(a);
        assertTrue(TestApp.idle(() -> !ScoreUtil.ready, 20000));
        // The app starts a chooser, and the SEND intent sits inside it as EXTRA_INTENT.
        Intent chooser = shadowOf(a).getNextStartedActivity();
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        Uri uri = send.getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("content://yueshou.share.example/" + Uri.encode("夜曲.pdf"), uri.toString());
        File shared = new File(a.getCacheDir(), "share/夜曲.pdf");
        PDDocument pdf = Loader.loadPDF(shared);
        assertEquals(1, pdf.getNumberOfPages());
        // The stroke is drawn into the page: its colour is where its points are (1000 units across).
        BufferedImage page = new PDFRenderer(pdf).renderImage(0, 2f);
        // Stroke points use units where the page is 1000 wide, so the scale is image pixels per
        // unit; at render scale 2 this is the doubled page width over 1000.
        float scale = page.getWidth() / 1000f;
        int rgb = page.getRGB(Math.round(stroke.points[0] * scale), Math.round(stroke.points[1] * scale));
        // Shifts 0, 8 and 16 compare the blue, green and red bytes in turn, each within 20, and
        // leave out alpha.
        for (int shift = 0; shift < 24; shift += 8) assertEquals(stroke.color >> shift & 255, rgb >> shift & 255, 20);
    }
}

/*
 * Checks how a page of bar boxes becomes a playing order. page builds one row of bars, and each
 * case sets the per-bar flags that stand for repeat signs, endings, segno, fine and D.S. prepare
 * then turns them into order, whose step[1] entries played reads back as a digit string. Further
 * cases check the JSON round trip of every box field, a tempo kept per song in preferences, and
 * follow mode reading bars cached on disk under the score's SHA-256.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class FollowTest {
    /** One page of n bars in a row. */
    static PageLayout page(int n) {
        PageLayout layout = new PageLayout();
        ArrayList<RectBounds> bars = new ArrayList<>();
        // Boxes step 0.15 apart along the first coordinate, starting at 0.05, so six bars reach
        // 0.80 and stay inside the page.
        for (int i = 0; i < n; i++) bars.add(new RectBounds(0.05 + i * 0.15, 0.1, 0.15, 0.08));
        layout.pages.add(bars);
        return layout;
    }

    static String played(PageLayout layout) {
        StringBuilder sb = new StringBuilder();
        // One character per step works because pages here hold at most six bars, so every bar
        // index is a single digit.
        for (int[] step : layout.order) sb.append(step[1]);
        return sb.toString();
    }

    @Test public void playsRepeatsAndEndingsInOrder() {
        PageLayout layout = page(6);
        layout.pages.get(0).get(1).selected = true;      // |: at bar 1
        layout.pages.get(0).get(3).colorIndex = 1;       // 1st ending
        layout.pages.get(0).get(3).hidden = true;        // :|
        layout.pages.get(0).get(4).colorIndex = 2;       // 2nd ending
        // The start repeat is at bar 1, the first ending at bar 3 closes the repeat, and the
        // second ending is at bar 4. The trace is 0,1,2,3, back to 1,2, past bar 3 to 4, then 5.
        layout.prepare(4);
        assertEquals("0123124" + "5", played(layout));
        assertNull(layout.error);
        // There is one scale per played step, so the eight steps of the trace give eight entries.
        assertEquals(8, layout.scales.length);
    }

    @Test public void repeatsFromTheStartAndSkipsARemovedBar() {
        PageLayout layout = page(4);
        layout.pages.get(0).get(1).hidden = true;
        layout.pages.get(0).get(2).flipped = true;
        // No bar is selected as a start repeat, so the end repeat at bar 1 goes back to bar 0, and
        // the flipped bar 2 is left out: 0,1,0,1,3.
        layout.prepare(3);
        assertEquals("01013", played(layout));
    }

    @Test public void jumpsBackToTheSegnoAndStopsAtFine() {
        PageLayout layout = page(5);
        RectBounds segno = layout.pages.get(0).get(1), fine = layout.pages.get(0).get(2), ds = layout.pages.get(0).get(4);
        segno.muted = true;
        segno.samples = new float[]{0.9f, 0, 0, 0, 0};
        fine.underlined = true;
        ds.bold = true;
        // Bar 1 counts as a segno only with muted set and samples given. The D.S. at bar 4 goes
        // back to it, and play ends at the fine on bar 2: 0,1,2,3,4,1,2.
        layout.prepare(4);
        assertEquals("0123412", played(layout));
        // A D.S. with no segno to go back to is followed straight on, with a note.
        segno.samples = null;
        layout.prepare(4);
        assertEquals("01234", played(layout));
        assertNotNull(layout.error);
    }

    @Test public void jsonKeepsEveryBoxField() {
        PageLayout layout = page(2);
        RectBounds b = layout.pages.get(0).get(1);
        b.hidden = b.highlighted = b.marked = b.italic = true;
        b.index = 0;
        b.colorIndex = 2;
        b.count = 7;
        b.scale = 2;
        b.samples = new float[]{0.5f, 0, 0, 0.25f, 0};
        // The round trip must keep every flag that was set and leave bold, which was never set,
        // false.
        PageLayout back = PageLayout.parse(4, layout.toJson());
        RectBounds c = back.pages.get(0).get(1);
        assertEquals(b.left, c.left, 1e-9);
        assertTrue(c.hidden && c.highlighted && c.marked && c.italic && !c.bold);
        assertEquals(0, c.index);
        assertEquals(2, c.colorIndex);
        assertEquals(7, c.count);
        assertTrue(Arrays.equals(b.samples, c.samples));
        // Bar 1 is the second step of the order, so its scale of 2 shows up at scales[1].
        assertEquals(2.0, back.scales[1], 0);
        // Text that is not JSON yields null rather than an exception.
        assertNull(PageLayout.parse(4, "not json"));
    }

    @Test public void aTempoEnteredForASongComesBackWithIt() throws Exception {
        ScoreActivity a = TestApp.withScores("晴天", "后来");
        a.player.addToList(new PageInfo("晴天", "my/晴天.pdf"));
        a.player.addToList(new PageInfo("后来", "my/后来.pdf"));
        a.player.goToSong(0, 0);
        // The condition never holds, so the call only lets queued work run for up to 200 ms.
        TestApp.idle(() -> false, 200);
        // No tempo yet: the badge asks for one.
        a.tempoBadge.performClick();
        BpmInputDialog dialog = a.inputOverlay;
        for (String key : new String[]{"2", "0"}) new EventTask(dialog, key, 1).run();
        dialog.confirmButton.performClick();
        // A tempo of 20 is refused: the dialog stays open and nothing is written to the bpmManual
        // preference.
        assertSame(dialog, a.inputOverlay);
        assertEquals("{}", UiStyle.prefs.getString("bpmManual", "{}"));
        for (String key : new String[]{"清空", "9", "6"}) new EventTask(dialog, key, 1).run();
        dialog.confirmButton.performClick();
        assertNull(a.inputOverlay);
        a.player.goToSong(1, 0);
        TestApp.idle(() -> false, 200);
        // The second song was never given a tempo, so switching to it must not carry 96 over.
        assertNull(a.tempo.bpm);
        a.player.goToSong(0, 0);
        TestApp.idle(() -> false, 200);
        assertEquals(Integer.valueOf(96), a.tempo.bpm);
    }

    @Test public void followModeStepsThroughTheCachedBars() throws Exception {
        // Bars recognised for the sample score in an earlier run.
        PageLayout layout = page(4);
        layout.pages.get(0).get(1).hidden = true;
        String sha = ScoreSession.sha256(ScoreSession.readFile(TestApp.SAMPLE));
        File bars = new File(RuntimeEnvironment.getApplication().getFilesDir(), "bars/" + sha + "_s1.json");
        // The file name pairs the score's content hash with an s1 suffix, so the activity finds
        // these bars for the sample score instead of recognising them.
        ScoreSession.writeFile(bars, layout.toJson().getBytes("UTF-8"));
        ScoreActivity a = TestApp.start(TestApp.view(TestApp.SAMPLE));
        assertTrue(TestApp.idle(() -> sha.equals(a.currentPath), 10000));
        a.tempo.setManualBpm(120);
        a.toggleFollow();
        assertTrue(a.following && a.standby);
        // The hidden bar 1 repeats from the start, giving 0,1,0,1,2,3: six steps over the four
        // bars of the page.
        assertEquals(6, a.followSteps.size());
        assertEquals(4, a.followPages.get(0).size());
        // A tap on a bar while standing by picks where to start.
        a.selectStart(2);
        assertEquals(2, a.baseStep);
        assertTrue(a.selectedStart);
    }
}

/*
 * Covers pasted setlists. A copied list becomes a new playlist through the clipboard hint.
 * Destroying an activity drops its library listener. Another version of a song can be previewed
 * and chosen, and the pick is reused on the next paste of that song.
 */
package unnamed;

import static org.junit.Assert.*;

import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

@RunWith(RobolectricTestRunner.class)
public class ClipboardTest {
    @Test public void aCopiedSetlistBecomesANewList() throws Exception {
        ScoreActivity a = TestApp.withScores("晴天", "光年之外", "夜曲（钢琴版）", "夜曲（吉他版）");
        ClipboardManager clipboard = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        // The first line is a heading, not a song, and the last row names a title that is not in
        // the library.
        clipboard.setPrimaryClip(ClipData.newPlainText("", "今晚歌单\n1.晴天\n2.光年之外\n3.夜曲\n4.没这首"));
        ClipboardImportHint hint = ScoreUtil.scoreLoader.model;
        hint.onFocusChanged(true);
        // Gaining focus makes the hint read the clipboard, and the wait ends once a pending stamp
        // is set, or after three seconds.
        TestApp.idle(() -> hint.pendingStamp != null, 3000);
        // The clip was recognised as a setlist; the banner itself waits while the licence wall is up.
        assertTrue(hint.pendingHandled);
        assertTrue(hint.pendingStamp.contains("晴天"));
        // Clicking with id 0 imports the pending clip as a new list.
        new ClickListener(hint, 0).onClick(null);
        PlaylistData list = a.player.currentList();
        assertTrue(list.title.startsWith("粘贴的歌单"));
        // Three rows match library titles; 没这首 has none and goes to the missing list instead.
        assertEquals(3, list.songs.size());
        assertEquals("晴天", list.songs.get(0).title);
        // 夜曲 matches both guitar and piano versions, and with no artist, key or tag the two ranks
        // tie, so the match is marked unsure.
        assertTrue(list.songs.get(2).unsure);
        assertEquals(new ArrayList<>(java.util.List.of("没这首")), list.missing);
        // The copied text is not offered again.
        assertTrue(ClipboardImportHint.wasHintSeen(hint.pendingLabel));
    }

    @Test public void aClosedScreenNoLongerHearsTheLibrary() {
        TestApp.start();
        // A second activity is built so that destroying it leaves the first activity's listener in
        // place.
        ActivityController<ScoreActivity> closed = Robolectric.buildActivity(ScoreActivity.class).setup();
        ArrayList<Runnable> listeners = PdfLibrary.instance.listeners;
        int open = listeners.size();
        closed.pause().stop().destroy();
        assertEquals(open - 1, listeners.size());
    }

    @Test public void anotherVersionCanBePreviewedAndChosen() throws Exception {
        ScoreActivity a = TestApp.withScores("夜曲（钢琴版）", "夜曲（吉他版）");
        // Both rows have the same name and each becomes a song; the result text reports the count.
        String result = ScoreUtil.scoreLoader.model.importFromClipboard("1.夜曲\n2.夜曲");
        assertTrue(result, result.contains("2 首"));
        SongEntry song = a.player.currentList().songs.get(0);
        VersionPreviewPanel versions = VersionPreviewPanel.instance;
        ArrayList<PageInfo> options = versions.loadVersions(song);
        assertEquals(2, options.size());
        // Takes whichever of the two options is not the version the song already has.
        PageInfo other = options.get(0).path.equals(song.path) ? options.get(1) : options.get(0);
        // Previewing opens the other version as a temporary score with the "看版本" bar.
        a.openSongPanel(15, song.id);
        // The task loads the other version as the player's temporary song, which the next lines
        // check.
        new PreviewLoadTask(versions, song.id, other, a.songPanel, 2).run();
        assertEquals(other.path, a.player.tempSong.path);
        assertTrue(versions.hasPreview());
        // Applying swaps the song's path, clears its unsure flag and returns a message naming the
        // new title.
        assertEquals("已换成：" + other.title, versions.applyVersion(song.id, other));
        assertEquals(other.path, a.player.currentList().songs.get(0).path);
        assertFalse(a.player.currentList().songs.get(0).unsure);
        // The pick is remembered for the next paste of the same song.
        ScoreUtil.scoreLoader.model.cache = null;
        ScoreUtil.scoreLoader.model.importFromClipboard("夜曲");
        // The stored pick for this name and an empty performer wins over the tied ranking, so the
        // chosen version comes first.
        assertEquals(other.path, a.player.currentList().songs.get(0).path);
    }
}

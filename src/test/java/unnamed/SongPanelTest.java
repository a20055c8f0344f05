/*
 * Covers setlists in the song panel, page turns across songs, and opening a library row. Panel
 * actions are driven by building the listener or task objects the panel uses, with a trailing
 * number choosing the action, and calling them directly. Results are read back from the activity's
 * player. TestApp.withScores starts the activity with the named scores already in the library.
 */
package unnamed;

import static org.junit.Assert.*;

import android.widget.EditText;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SongPanelTest {
    @Test public void setlistsAreMadeFilledRenamedAndRemoved() throws Exception {
        ScoreActivity a = TestApp.withScores("晴天", "后来");
        a.openSongPanel(3, "");
        ScorePanelView panel = a.songPanel;
        EditText name = new EditText(a);
        name.setText("周六婚礼");
        // With no list given, action 1 makes a new list from the typed name, and it becomes the
        // current list.
        new DialogClickListener(panel, name, null, 1).onClick(null, 0);
        PlaylistData list = a.player.currentList();
        assertEquals("周六婚礼", list.title);
        // addToList returns a note saying where the song went.
        assertEquals("已加到最后：晴天", a.player.addToList(new PageInfo("晴天", "my/晴天.pdf")));
        a.player.addToList(new PageInfo("后来", "my/后来.pdf"));
        assertEquals(2, list.songs.size());
        // The key of a song, from the key dialog.
        EditText key = new EditText(a);
        key.setText("降B");
        // Action 2 with a song sets that song's key from the text as typed.
        new DialogClickListener(panel, list.songs.get(1), key, 2).onClick(null, 0);
        assertEquals("降B", list.songs.get(1).key);
        name.setText("周日");
        // Action 1 with an existing list renames it instead of making a new one.
        new DialogClickListener(panel, name, list, 1).onClick(null, 0);
        assertEquals("周日", a.player.findList(list.id).title);
        // Lists are kept on disk.
        assertEquals("周日", PlaylistCollection.fromJson(new org.json.JSONObject(new String(ScoreSession.readFile(a.player.listsFile), "UTF-8"))).lists.get(1).title);
        new ActionTask(panel, list, 1).run();
        assertNull(a.player.findList(list.id));
        // After the removal, the current list falls back to the one whose id is live.
        assertEquals("live", a.player.listId);
    }

    @Test public void pageTurnsGoOnIntoTheNextSong() throws Exception {
        // "一页一页翻": one page at a time.
        RuntimeEnvironment.getApplication().getSharedPreferences("pujia", 0).edit().putInt("viewMode", 0).commit();
        ScoreActivity a = TestApp.withScores("晴天", "后来");
        a.player.addToList(new PageInfo("晴天", "my/晴天.pdf"));
        a.player.addToList(new PageInfo("后来", "my/后来.pdf"));
        a.player.setSongKey(a.player.currentList().songs.get(0).id, "bB");
        a.player.setSongKey(a.player.currentList().songs.get(1).id, "A");
        a.player.goToSong(0, 0);
        TestApp.idle(() -> false, 200);
        // The first page is stamped with the song's key, the last with the next song and its key.
        KeyState stamp = a.buildStamp();
        // The key stored as bB is shown with a flat sign before the letter.
        assertEquals("♭B调", stamp.head);
        assertEquals("下一首：后来  A调", stamp.tail);
        // Stepping forward from the first song moves the list on to the second, and stepping back
        // returns to it.
        a.stepPage(1);
        assertEquals(1, a.player.listIndex);
        assertEquals("后来", a.player.activeSong().title);
        a.stepPage(-1);
        assertEquals(0, a.player.listIndex);
        // The score viewed is in the recent list, which can be cleared from its page.
        assertFalse(a.player.recentScores.isEmpty());
        a.openSongPanel(12, "");
        // Action 4 on the recent page clears the recent scores.
        new DialogClickListener2(a.songPanel, 4).onClick(null, 0);
        assertTrue(a.player.recentScores.isEmpty());
    }

    @Test public void aLibraryRowOpensAsATemporaryScoreAndClosesThePanel() throws Exception {
        ScoreActivity a = TestApp.withScores("夜曲");
        a.openSongPanel(5, "");
        ScorePanelView panel = a.songPanel;
        DeviceEntry row = PdfLibrary.instance.search("").get(0);
        // Clicking the first library row opens it as a temporary song, outside the list.
        new ItemClickListener2(panel.songAdapter, row, 0).onClick(null);
        assertNull(a.songPanel);
        assertEquals("夜曲", a.player.tempSong.title);
        // The panel closes but the activity keeps running.
        assertFalse(a.isFinishing());
    }
}

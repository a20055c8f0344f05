/*
 * Checks how a pasted setlist is matched against the library. library builds a SongListParser over
 * titles stored as my/<title>.pdf plus a map of picked versions, and parseSongList reads the text.
 * row finds a result by its quality field, which holds the pasted title. Matched rows carry the
 * chosen path, key and unsure flag; titles with no match end up in source. Other cases check that
 * a truncated lists file is kept aside at startup and that full-width text folds to ASCII.
 */
package unnamed;

import static org.junit.Assert.*;

import cn.torrolix.yueshou.android.TestApp;

import java.io.File;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SetlistTest {
    static SongListParser library(HashMap<String, String> pins, String... titles) {
        ArrayList<PageInfo> files = new ArrayList<>();
        for (String t : titles) files.add(new PageInfo(t, "my/" + t + ".pdf"));
        return new SongListParser(files, pins);
    }

    static SongResult row(SongListParser result, String pasted) {
        // Returns null when no entry has the pasted title, so a missing row fails at the next
        // assertion with a NullPointerException.
        for (SongResult r : (List<SongResult>) result.entries) if (r.quality.equals(pasted)) return r;
        return null;
    }

    @Test public void matchesAPastedSetlistAgainstTheLibrary() {
        SongListParser index = library(new HashMap<>(), "晴天", "晴天 - 周杰伦", "光年之外", "后来", "夜曲（钢琴版）", "夜曲（吉他版）");
        String text = "周六婚礼歌单\n1.晴天（周杰伦）原调\n2.光年之外｜邓紫棋｜C\n3.后来\n4.夜曲\n5.不存在的歌";
        // The title is only checked for its fixed prefix, so the date passed in does not matter
        // here.
        SongListParser result = index.parseSongList(text, new Date(0));
        assertTrue(((String) result.title).startsWith("粘贴的歌单 "));
        SongResult sunny = row(result, "晴天");
        // The singer in brackets picks the 晴天 - 周杰伦 file over plain 晴天 and is kept as qualityAlt.
        assertEquals("my/晴天 - 周杰伦.pdf", sunny.path);
        assertEquals("周杰伦", sunny.qualityAlt);
        assertFalse(sunny.unsure);
        SongResult light = row(result, "光年之外");
        // Of the fields split by ｜, the trailing C is kept as the key.
        assertEquals("C", light.key);
        assertFalse(light.unsure);
        assertFalse(row(result, "后来").unsure);
        // Two versions nothing tells apart: the row is kept but marked unsure.
        assertTrue(row(result, "夜曲").unsure);
        // Four of the five numbered songs match, and the heading line gives no row.
        assertEquals(4, ((List) result.entries).size());
        assertEquals("[不存在的歌]", result.source.toString());
    }

    @Test public void twoTitlesOnOneLineKeepTheirKeys() {
        SongListParser result = library(new HashMap<>(), "晴天", "后来").parseSongList("晴天C后来Bb", new Date(0));
        // Titles run together without separators are still split, each keeping the key right after
        // it.
        assertEquals("C", row(result, "晴天").key);
        // The flat of the last key stays.
        assertEquals("bB", row(result, "后来").key);
    }

    @Test public void aCutOffListsFileIsKeptAside() throws Exception {
        File files = RuntimeEnvironment.getApplication().getFilesDir();
        String cut = "{\"version\":3,\"lists\":[{\"id\":\"a1\",\"title\":\"周六婚礼\",\"songs\":[";
        // Writes a lists.json cut off in the middle of its songs array, so it cannot be parsed.
        ScoreSession.writeFile(new File(files, "lists.json"), cut.getBytes("UTF-8"));
        TestApp.start();
        // The live list is written anew; the saved lists stay in the copy.
        assertEquals(cut, new String(ScoreSession.readFile(new File(files, "lists.json.bak")), "UTF-8"));
    }

    @Test public void aPickedVersionWinsAndFuzzyHitsAreUnsure() {
        HashMap<String, String> pins = new HashMap<>();
        // The pin is keyed by the title made into a key with an empty second part, and it maps 夜曲
        // to the guitar version.
        pins.put(TextNormalizer.makeKey("夜曲", ""), "my/夜曲（吉他版）.pdf");
        SongListParser index = library(pins, "夜曲（钢琴版）", "夜曲（吉他版）", "稻香 现场版");
        SongListParser result = index.parseSongList("1.夜曲\n2.稻香\n3.七里香", new Date(0));
        SongResult night = row(result, "夜曲");
        assertEquals("my/夜曲（吉他版）.pdf", night.path);
        assertFalse(night.unsure);
        // 稻香 only matches 稻香 现场版, a title with more in it, so the row is marked unsure.
        assertTrue(row(result, "稻香").unsure);
        // 七里香 has no file at all.
        assertEquals("[七里香]", result.source.toString());
    }

    @Test public void fullWidthFormsBecomeAscii() {
        // Full-width letters and punctuation map to their ASCII forms, including ｜ to |.
        assertEquals("A:B,C|(D)", TextConverter.convert("Ａ：Ｂ，Ｃ｜（Ｄ）"));
        // Circled numbers stay for the parser's own list numbering.
        assertEquals("①", TextConverter.convert("①"));
    }
}

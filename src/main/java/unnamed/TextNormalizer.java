package unnamed;

import java.text.Collator;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;

/**
 * The library match index of the setlist parser. Index i is library item i in titles and paths.
 * A song matches the items whose cleaned title equals its name; among several versions the artist
 * (and its aliases), the key and the version tags decide, and a version picked by hand
 * (versionPicks, keyed by makeKey) wins.
 */
public final class TextNormalizer {
    public static final Collator collator = Collator.getInstance(Locale.CHINA);

    public final String[] titles;
    public final String[] paths;
    /** makeKey(song name, performer) → the library path picked for it. */
    public final HashMap<String, String> versionPicks = new HashMap<>();
    /** Per item: the normalised song name, the whole normalised title, and the key written in it. */
    public final String[] cores, fulls, keys;
    public final HashMap<String, ArrayList<Integer>> byCore = new HashMap<>();
    public final HashSet<String> known = new HashSet<>();

    public TextNormalizer(List<String> titles, List<String> paths) {
        int n = titles.size();
        this.titles = titles.toArray(new String[0]);
        this.paths = paths.toArray(new String[0]);
        cores = new String[n];
        fulls = new String[n];
        keys = new String[n];
        for (int i = 0; i < n; i++) {
            String title = this.titles[i] == null ? "" : this.titles[i];
            cores[i] = ScoreUtil.normalizeTitle(SongListParser.extractChord(title, null));
            fulls[i] = ScoreUtil.normalizeTitle(title);
            SongListParser info = SongListParser2.parseKeyInfo(SongListParser2.trimWhitespace(title.replaceAll("[()（）\\[\\]【】]", " ")));
            keys[i] = (String) info.source;
            if (cores[i].isEmpty()) continue;
            byCore.computeIfAbsent(cores[i], k -> new ArrayList<>()).add(i);
            known.add(cores[i]);
            known.add(fulls[i]);
        }
    }

    public static String makeKey(String title, String singer) {
        return ScoreUtil.normalizeTitle(title) + "\u0001" + ScoreUtil.normalizeTitle(singer);
    }

    public static synchronized int compareText(String a, String b) {
        return collator.compare(a == null ? "" : a, b == null ? "" : b);
    }

    /** Whether s is the title of a library song. */
    public final boolean accepts(String s) {
        return known.contains(ScoreUtil.normalizeTitle(s));
    }

    /**
     * Items whose song name contains the name or lies inside it, as {index, rank}; the rank is the
     * share of the longer name that the shorter covers, in percent.
     */
    public final Collection<int[]> candidates(String name) {
        String n = ScoreUtil.normalizeTitle(SongListParser.extractChord(name, null));
        ArrayList<int[]> out = new ArrayList<>();
        if (n.length() < 2) return out;
        for (int i = 0; i < cores.length; i++) {
            String c = cores[i];
            if (c.length() < 2 || !(c.contains(n) || n.contains(c))) continue;
            out.add(new int[]{i, 100 * Math.min(c.length(), n.length()) / Math.max(c.length(), n.length())});
        }
        return out;
    }

    /**
     * Finds the library items for one parsed song. items holds every version ranked best first,
     * selectedIndex the best (or -1), and dirty is set when the best cannot be told from the next
     * one or was only a fuzzy hit.
     */
    public final SearchState match(SongMeta q) {
        SearchState state = new SearchState();
        state.query = q.title;
        state.lastQuery = q.author;
        String name = ScoreUtil.normalizeTitle(q.title);
        if (name.isEmpty()) return state;
        ArrayList<int[]> ranked = new ArrayList<>();
        List<Integer> same = byCore.get(name);
        boolean fuzzy = same == null;
        if (fuzzy) {
            // A fuzzy hit counts when it covers half the longer name or begins with the name.
            for (int[] c : candidates(q.title)) if (c[1] >= 50 || cores[c[0]].startsWith(name)) ranked.add(c);
        } else {
            // The artist as written and every alias of it.
            ArrayList<String> artists = new ArrayList<>();
            String artist = ScoreUtil.normalizeTitle(q.author);
            if (!artist.isEmpty()) {
                artists.add(artist);
                SongListParser2.loadArtistNames();
                ArrayList<String> aliases = SongListParser2.aliasMap.get(artist);
                if (aliases != null) artists.addAll(aliases);
            }
            String performer = ScoreUtil.normalizeTitle(q.coverUrl);
            String key = SongListParser2.normalizeChord(q.path);
            for (int i : same) {
                int rank = 0;
                for (String a : artists) if (fulls[i].contains(a)) { rank += 4; break; }
                if (!performer.isEmpty() && fulls[i].contains(performer)) rank += 2;
                if (!key.isEmpty() && key.equals(keys[i])) rank += 2;
                for (Object tag : q.songs) {
                    String t = ScoreUtil.normalizeTitle((String) tag);
                    if (!t.isEmpty() && fulls[i].contains(t)) rank += 1;
                }
                ranked.add(new int[]{i, rank});
            }
        }
        if (ranked.isEmpty()) return state;
        Collections.sort(ranked, new SortComparator2(this, 0));
        for (int[] r : ranked) state.items.add(Integer.valueOf(r[0]));
        state.selectedIndex = ranked.get(0)[0];
        state.dirty = fuzzy || ranked.size() > 1 && ranked.get(1)[1] == ranked.get(0)[1];
        // A version picked by hand for this song and performer wins while it is still in the library.
        String picked = versionPicks.get(makeKey(q.title, q.coverUrl));
        if (picked != null) {
            for (int i = 0; i < paths.length; i++) {
                if (!picked.equals(paths[i])) continue;
                state.items.remove(Integer.valueOf(i));
                state.items.add(0, Integer.valueOf(i));
                state.selectedIndex = i;
                state.dirty = false;
                break;
            }
        }
        return state;
    }
}

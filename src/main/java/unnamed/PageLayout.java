package unnamed;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The bar layout of one score: per page the recognised boxes in page fractions (removed and alias
 * boxes included), and after prepare the play order through repeats, 1st/2nd endings and jumps.
 * The five mark scores of a box (RectBounds.samples, flags muted…underlined) are read as segno,
 * coda, D.S., D.C. and Fine.
 */
public final class PageLayout {
    public static final int SEGNO = 0, CODA = 1, DAL_SEGNO = 2, DA_CAPO = 3, FINE = 4;

    public boolean split;
    public final ArrayList<List<RectBounds>> pages = new ArrayList<>();
    /** The play order as {page, bar}. */
    public ArrayList<int[]> order = new ArrayList<>();
    /** Each slot's length in bars. */
    public double[] scales = new double[0];
    /** A note shown when following starts, or null. */
    public String error;

    /** Whether the box carries mark k (the flag LayoutAnalyzer sets from its score). */
    public static boolean hasMark(RectBounds box, int k) {
        switch (k) {
            case SEGNO: return box.muted;
            case CODA: return box.locked;
            case DAL_SEGNO: return box.bold;
            case DA_CAPO: return box.italic;
            default: return box.underlined;
        }
    }

    public final void prepare(int beatsPerBar) {
        // The followed bars in reading order, with their page, index and position among all boxes.
        ArrayList<RectBounds> bars = new ArrayList<>();
        ArrayList<int[]> where = new ArrayList<>();
        ArrayList<Integer> inserted = new ArrayList<>();
        HashSet<Integer> kept = new HashSet<>();
        int flat = 0;
        for (int p = 0; p < pages.size(); p++) {
            for (int b = 0; b < pages.get(p).size(); b++, flat++) {
                RectBounds box = pages.get(p).get(b);
                if (box.marked) inserted.add(flat);
                if (box.flipped) continue;
                kept.add(flat);
                bars.add(box);
                where.add(new int[]{p, b, flat});
            }
        }
        int n = bars.size();
        RectBounds[] items = bars.toArray(new RectBounds[0]);
        // The ending of each bar: the number read above it, else a bracket before or at a repeat
        // end is a 1st ending and a bracket right after one is a 2nd.
        int[] ending = new int[n];
        for (int i = 0; i < n; i++) {
            ending[i] = items[i].colorIndex;
            if (ending[i] == 0 && items[i].highlighted) {
                ending[i] = i > 0 && (items[i - 1].hidden || ending[i - 1] == 2) ? 2 : 1;
            }
        }
        error = null;
        // D.S. goes back to the segno before it, D.C. to the start; after that jump a coda mark
        // before the jump leads to the last coda, and Fine ends the piece.
        int jumpAt = -1, jumpTo = 0, toCoda = -1, coda = -1, fine = -1;
        for (int i = 0; i < n && jumpAt < 0; i++) {
            if (hasMark(items[i], DAL_SEGNO) || hasMark(items[i], DA_CAPO)) jumpAt = i;
        }
        if (jumpAt >= 0 && hasMark(items[jumpAt], DAL_SEGNO)) {
            jumpTo = LayoutAnalyzer.findBestScoreIndex(items, SEGNO, 0, jumpAt + 1);
            if (jumpTo < 0) {
                error = "谱上的 D.S. 没找到要跳回的记号，跟谱按顺序往下走";
                jumpAt = -1;
                jumpTo = 0;
            }
        }
        if (jumpAt >= 0) {
            coda = LayoutAnalyzer.findBestScoreIndex(items, CODA, jumpAt + 1, n);
            toCoda = coda < 0 ? -1 : LayoutAnalyzer.findBestScoreIndex(items, CODA, jumpTo, jumpAt + 1);
            for (int i = jumpTo; i < n && fine < 0; i++) if (hasMark(items[i], FINE)) fine = i;
        }
        ArrayList<Integer> play = new ArrayList<>();
        HashSet<Integer> repeated = new HashSet<>();
        boolean jumped = false, secondPass = false;
        int repeatFrom = 0;
        for (int i = 0; i < n && play.size() < 4 * n + 16; ) {
            if (items[i].selected && !secondPass) repeatFrom = i;
            // On a second pass, and after the jump, the 1st ending is left out.
            if (ending[i] == 1 && (secondPass || jumped)) {
                int end = i;
                while (end + 1 < n && ending[end + 1] == 1) end++;
                int next = LayoutAnalyzer.nearestKeptIndex(where.get(end)[2] + 1, inserted, kept);
                secondPass = false;
                i = end + 1;
                while (i < n && where.get(i)[2] < next) i++;
                repeatFrom = i;
                continue;
            }
            play.add(i);
            if (jumped && i == fine) break;
            if (jumped && i == toCoda) {
                i = coda;
                continue;
            }
            if (items[i].hidden && !jumped && repeated.add(i)) {
                secondPass = true;
                i = repeatFrom;
                continue;
            }
            if (items[i].hidden) {
                secondPass = false;
                repeatFrom = i + 1;
            }
            if (i == jumpAt && !jumped) {
                jumped = true;
                secondPass = false;
                i = jumpTo;
                continue;
            }
            i++;
        }
        order = new ArrayList<>();
        scales = new double[play.size()];
        for (int s = 0; s < play.size(); s++) {
            int[] w = where.get(play.get(s));
            order.add(new int[]{w[0], w[1]});
            // A box that stands for several bars counts as that many.
            scales[s] = Math.max(1, items[play.get(s)].scale);
        }
    }

    public final String toJson() {
        try {
            JSONArray pageArray = new JSONArray();
            for (List<RectBounds> page : pages) {
                JSONArray boxes = new JSONArray();
                for (RectBounds r : page) {
                    JSONObject o = new JSONObject().put("l", r.left).put("t", r.top).put("w", r.width).put("h", r.height)
                            .put("muted", r.muted).put("selected", r.selected).put("dirty", r.dirty).put("locked", r.locked)
                            .put("hidden", r.hidden).put("highlighted", r.highlighted).put("index", r.index)
                            .put("color", r.colorIndex).put("bold", r.bold).put("italic", r.italic)
                            .put("underlined", r.underlined).put("marked", r.marked).put("flipped", r.flipped)
                            .put("count", r.count).put("scale", r.scale);
                    if (r.samples != null) {
                        JSONArray s = new JSONArray();
                        for (float v : r.samples) s.put((double) v);
                        o.put("samples", s);
                    }
                    boxes.put(o);
                }
                pageArray.put(boxes);
            }
            return new JSONObject().put("split", split).put("pages", pageArray).toString();
        } catch (Exception e) {
            return "{}";
        }
    }

    /** The layout in the text, prepared for the meter; null when the text is not one. */
    public static PageLayout parse(int beatsPerBar, String json) {
        try {
            JSONObject root = new JSONObject(json);
            PageLayout layout = new PageLayout();
            layout.split = root.optBoolean("split");
            JSONArray pageArray = root.getJSONArray("pages");
            for (int p = 0; p < pageArray.length(); p++) {
                JSONArray boxes = pageArray.getJSONArray(p);
                ArrayList<RectBounds> page = new ArrayList<>();
                for (int b = 0; b < boxes.length(); b++) {
                    JSONObject o = boxes.getJSONObject(b);
                    RectBounds r = new RectBounds(o.getDouble("l"), o.getDouble("t"), o.getDouble("w"), o.getDouble("h"));
                    r.muted = o.optBoolean("muted");
                    r.selected = o.optBoolean("selected");
                    r.dirty = o.optBoolean("dirty");
                    r.locked = o.optBoolean("locked");
                    r.hidden = o.optBoolean("hidden");
                    r.highlighted = o.optBoolean("highlighted");
                    r.index = o.optInt("index", -1);
                    r.colorIndex = o.optInt("color");
                    r.bold = o.optBoolean("bold");
                    r.italic = o.optBoolean("italic");
                    r.underlined = o.optBoolean("underlined");
                    r.marked = o.optBoolean("marked");
                    r.flipped = o.optBoolean("flipped");
                    r.count = o.optInt("count");
                    r.scale = o.optInt("scale", 1);
                    JSONArray s = o.optJSONArray("samples");
                    if (s != null) {
                        r.samples = new float[s.length()];
                        for (int k = 0; k < s.length(); k++) r.samples[k] = (float) s.getDouble(k);
                    }
                    page.add(r);
                }
                layout.pages.add(page);
            }
            layout.prepare(beatsPerBar);
            return layout;
        } catch (Exception e) {
            return null;
        }
    }
}

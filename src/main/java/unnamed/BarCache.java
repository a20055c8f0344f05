package unnamed;

import android.graphics.RectF;
import android.os.Handler;
import android.os.Looper;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Per-score cache of bar layouts keyed by SHA-1. missingKeys remembers keys whose layout file
 * could not be read or parsed. A single-thread executor runs loads one at a time, in submission
 * order.
 */
public final class BarCache {
    public ScoreActivityTask renderer;
    public volatile String loadingKey;
    public volatile int loadToken;
    public final HashMap cache = new HashMap();
    public final HashSet missingKeys = new HashSet();
    public final Handler mainHandler = new Handler(Looper.getMainLooper());
    public final ExecutorService executor = Executors.newSingleThreadExecutor();
    public int beatsPerBar = 4;
    public final File barsDir;

    public BarCache(File sessionDir) {
        this.barsDir = new File(sessionDir, "bars");
        this.barsDir.mkdirs();
    }

    /**
     * Turns each page's bars into selectable regions and keeps only order slots that resolve to an
     * existing bar. When reuse is true, the layout is prepared again for the new kind first.
     */
    public static ScoreGroup buildBarData(PageLayout layout, int kind, boolean reuse) {
        if (reuse) {
            layout.prepare(kind);
        }
        ScoreGroup group = new ScoreGroup();
        group.parent = layout;
        group.kind = kind;
        group.name = layout.error;
        Iterator pageIterator = layout.pages.iterator();
        while (pageIterator.hasNext()) {
            List pageRelative = (List) pageIterator.next();
            ArrayList regions = new ArrayList();
            for (RectBounds bar : (List<RectBounds>) pageRelative) {
                SelectionBox region = new SelectionBox(new RectF((float) bar.left, (float) bar.top, (float) (bar.left + bar.width), (float) (bar.top + bar.height)));
                region.selected = bar.flipped;
                region.index = bar.index;
                regions.add(region);
            }
            group.entries.add(regions);
        }
        // Only keep order entries that point at an existing bar
        for (int si = 0; si < layout.order.size(); si++) {
            int[] slot = (int[]) layout.order.get(si);
            // Both the page index and the bar index are bounds-checked. A slot like {2, 5} on a
            // two-page layout is dropped, and so is its scale.
            if (slot[0] >= 0 && slot[0] < group.entries.size() && slot[1] >= 0 && slot[1] < ((ArrayList) group.entries.get(slot[0])).size()) {
                group.links.add(new int[]{slot[0], slot[1]});
                // Scales are indexed by slot position: a slot past the scales array gets 1.0, and
                // any scale is floored at 0.125. links and notes grow together, so they stay the
                // same length.
                group.children.add(Double.valueOf((si >= layout.scales.length) ? 1.0d : Math.max(0.125d, layout.scales[si])));
            }
        }
        return group;
    }

    /**
     * Linear search on page and bar index; returns -1 when no entry matches.
     */
    public static int indexOfBar(ArrayList list, int[] bar) {
        for (int i = 0; i < list.size(); i++) {
            if (((int[]) list.get(i))[0] == bar[0] && ((int[]) list.get(i))[1] == bar[1]) {
                return i;
            }
        }
        return -1;
    }

    public final void scheduleLoad(String sha1, File pdf) {
        // Skips when bars are already available or the same key is already loading. A key in
        // missingKeys gets a fresh import, because loadBars returns null for it.
        if (sha1 != null && loadBars(sha1) == null && !sha1.equals(this.loadingKey)) {
            // The token is bumped before submitting, so the token handed to ImportTask identifies
            // this request.
            int token = this.loadToken + 1;
            this.loadToken = token;
            this.loadingKey = sha1;
            this.executor.submit(new ImportTask(this, token, pdf, this.beatsPerBar, sha1));
        }
    }

    public final ScoreGroup loadBars(String sha1) {
        if (sha1 == null || sha1.isEmpty()) {
            return null;
        }
        ScoreGroup cached = (ScoreGroup) this.cache.get(sha1);
        if (cached != null) {
            // A group cached for a different beatsPerBar is rebuilt from its parent layout and
            // replaces the cache entry.
            if (cached.kind != this.beatsPerBar && cached.parent != null) {
                cached = buildBarData(cached.parent, this.beatsPerBar, true);
                this.cache.put(sha1, cached);
            }
            return cached;
        } else if (this.missingKeys.contains(sha1)) {
            return null;
        } else {
            try {
                // Reads "<sha1>_s1.json" from the bars directory.
                String text = new String(ScoreSession.readFile(new File(this.barsDir, sha1 + "_s" + "1" + ".json")), "UTF-8");
                PageLayout layout = PageLayout.parse(this.beatsPerBar, text);
                if (layout != null) {
                    ScoreGroup result = buildBarData(layout, this.beatsPerBar, false);
                    this.cache.put(sha1, result);
                    return result;
                }
            } catch (Throwable ignored) {
            }
            // A read or parse failure, or a null layout, marks the key missing so later lookups
            // return null without touching disk.
            this.missingKeys.add(sha1);
            return null;
        }
    }
}

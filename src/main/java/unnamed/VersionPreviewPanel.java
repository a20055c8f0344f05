package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import org.json.JSONObject;

public final class VersionPreviewPanel {

    public static VersionPreviewPanel instance;

    public final ScoreActivity activity;
    public final ScoreSession setlistStore;
    public final ClipboardImportHint clipboardHint;

    public String songName;
    public String tempId;
    public PageInfo preview;

    public final PreDrawListener preDrawListener = new PreDrawListener(this);
    public boolean previewAttached;
    public FrameLayout panel;
    public boolean busy;
    public boolean portrait;
    public boolean layoutListening;

    public VersionPreviewPanel(ClipboardImportHint hub, ScoreActivity activity) {
        this.activity = activity;
        this.setlistStore = activity.player;
        this.clipboardHint = hub;
        String json = UiStyle.prefs.getString("verPreview", null);
        boolean restored = false;
        if (json != null) {
            try {
                JSONObject obj = new JSONObject(json);
                SongEntry tempSong = setlistStore.tempSong;
                // Only restore a saved preview that belongs to the current temporary song
                if (tempSong != null && tempSong.id.equals(obj.optString("temp"))) {
                    songName = obj.optString("song");
                    tempId = obj.optString("temp");
                    preview = PageInfo.fromJson(obj.getJSONObject("hit"));
                    activity.uiHandler.post(new PreviewLoader(this, 1));
                    restored = true;
                }
            } catch (Throwable ignore) {}
            if (!restored) UiStyle.prefs.edit().remove("verPreview").apply();
        }
        PreviewLoader listener = new PreviewLoader(this, 0);
        ArrayList listeners = setlistStore.listeners;
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    public final void buildPanel(boolean wantPortrait) {
        if (panel != null) activity.rootLayout.removeView(panel);
        this.portrait = wantPortrait;
        int pad = UiStyle.dp(10);
        int btnH = UiStyle.dp(44);
        FrameLayout container = new FrameLayout(activity);
        container.setBackground(UiStyle.createStrokedBackground(-167772161, 14, -16745729, 1.5f));
        container.setElevation(UiStyle.density * 8);
        container.setClickable(true);
        TextView label = UiStyle.createTextView(activity, "", UiStyle.landscapeMode ? 14 : 16, Color.BLACK, 1);
        label.setSingleLine();
        label.setEllipsize(TextUtils.TruncateAt.MIDDLE);
        TextView exitBtn = UiStyle.createTextView(activity, "返回版本列表", 17, -16745729, 1);
        exitBtn.setGravity(Gravity.CENTER);
        exitBtn.setBackground(UiStyle.createRoundedBackground(-1710614, 10));
        exitBtn.setOnClickListener(new DataClickListener(this, 0));
        UiStyle.setPressFeedback(exitBtn);
        TextView useBtn = UiStyle.createTextView(activity, "用这个版本", 17, Color.WHITE, 2);
        useBtn.setGravity(Gravity.CENTER);
        useBtn.setBackground(UiStyle.createRoundedBackground(-16745729, 10));
        useBtn.setOnClickListener(new DataClickListener(this, 1));
        UiStyle.setPressFeedback(useBtn);
        LinearLayout body = new LinearLayout(activity);
        body.setPadding(pad, pad, pad, pad);
        FrameLayout.LayoutParams lp;
        if (wantPortrait) {
            body.setOrientation(LinearLayout.VERTICAL);
            label.setPadding(UiStyle.dp(4), 0, UiStyle.dp(4), 0);
            body.addView(label, new LinearLayout.LayoutParams(-1, UiStyle.dp(22)));
            LinearLayout buttons = new LinearLayout(activity);
            buttons.addView(exitBtn, new LinearLayout.LayoutParams(0, btnH, 1));
            LinearLayout.LayoutParams rb = new LinearLayout.LayoutParams(0, btnH, 1);
            rb.leftMargin = pad;
            buttons.addView(useBtn, rb);
            LinearLayout.LayoutParams bl = new LinearLayout.LayoutParams(-1, -2);
            bl.topMargin = UiStyle.dp(8);
            body.addView(buttons, bl);
            lp = new FrameLayout.LayoutParams(-1, -2, Gravity.TOP);
            lp.leftMargin = lp.rightMargin = UiStyle.dp(10);
        } else {
            body.setGravity(Gravity.CENTER_VERTICAL);
            label.setPadding(UiStyle.dp(6), 0, UiStyle.dp(8), 0);
            body.addView(label, new LinearLayout.LayoutParams(0, -2, 1));
            body.addView(exitBtn, new LinearLayout.LayoutParams(UiStyle.dp(132), btnH));
            LinearLayout.LayoutParams rb = new LinearLayout.LayoutParams(UiStyle.dp(132), btnH);
            rb.leftMargin = UiStyle.dp(8);
            body.addView(useBtn, rb);
            lp = new FrameLayout.LayoutParams(Math.min(activity.rootLayout.getWidth() - UiStyle.dp(20), UiStyle.dp(720)), -2, Gravity.TOP | Gravity.CENTER_HORIZONTAL);
        }
        int topMargin = UiStyle.dp(24);
        try {
            WindowInsets insets = activity.rootLayout.getRootWindowInsets();
            // Keep the panel below a display cutout
            if (insets != null && Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                topMargin += insets.getDisplayCutout().getSafeInsetTop();
            }
        } catch (Throwable ignore) {}
        lp.topMargin = topMargin;
        container.addView(body, new FrameLayout.LayoutParams(-1, -2));
        container.setTag(label);
        activity.rootLayout.addView(container, lp);
        panel = container;
        if (!layoutListening) {
            layoutListening = true;
            activity.rootLayout.addOnLayoutChangeListener(new LayoutChangeListener(this));
        }
    }

    public final void clearPreview() {
        songName = null;
        preview = null;
        tempId = null;
        UiStyle.prefs.edit().remove("verPreview").apply();
        refreshPreview();
    }

    public final SongEntry findSong(String id) {
        if (id == null) return null;
        for (SongEntry s : (ArrayList<SongEntry>) setlistStore.currentList().songs) if (s.id.equals(id)) return s;
        return null;
    }

    public final boolean hasPreview() {
        return songName != null && setlistStore.tempSong != null;
    }

    public final void refreshPreview() {
        if (activity.rootLayout == null) return;
        boolean show = hasPreview();
        if (show != previewAttached) {
            previewAttached = show;
            if (show) {
                activity.rootLayout.getViewTreeObserver().addOnPreDrawListener(preDrawListener);
            } else {
                activity.rootLayout.getViewTreeObserver().removeOnPreDrawListener(preDrawListener);
                activity.refreshSong();
            }
        }
        if (!show) {
            if (panel != null) panel.setVisibility(View.GONE);
            return;
        }
        boolean wantPortrait = UiStyle.landscapeMode && activity.rootLayout.getWidth() < activity.rootLayout.getHeight();
        if (panel == null || wantPortrait != portrait) buildPanel(wantPortrait);
        ((TextView) panel.getTag()).setText("看版本：" + preview.title);
        panel.setVisibility(View.VISIBLE);
        panel.bringToFront();
    }

    public final void openSongWithVersion(String id, String toast) {
        View menuPopup = activity.menuPopup;
        if (menuPopup != null) {
            menuPopup.animate().cancel();
            activity.rootLayout.removeView(activity.menuPopup);
            activity.menuPopup = null;
        }
        if (activity.songPanel != null) {
            activity.rootLayout.removeView(activity.songPanel);
            activity.songPanel = null;
            activity.refreshUi();
        }
        activity.openSongPanel(15, id);
        if (toast != null && activity.songPanel != null) activity.songPanel.showToast(toast);
    }

    public final String applyVersion(String songId, PageInfo newVer) {
        SongEntry song = findSong(songId);
        String result = "这首已经不在歌单里了";
        if (song == null) return "这首已经不在歌单里了";
        String newPath = newVer.path;
        if (newPath == null || PdfLibrary.instance.resolveThumbPath(newPath) == null) return "读不到这份谱";
        String key = SongListParser.extractChord(song.title, song.quality);
        ClipboardImportHint hub = this.clipboardHint;
        SongListParser idx = hub.loadSetlistIndex();
        String q = song.qualityAlt;
        String s = song.singer != null ? song.singer : "";
        if (q != null && !q.isEmpty() && q.equals(s)) s = "";
        String newQ = newVer.path;
        // Remember the picked version for this song
        if (key != null && !key.isEmpty()) {
            if (((TextNormalizer) idx.source).versionPicks.size() > 3000) ((TextNormalizer) idx.source).versionPicks.clear();
            ((TextNormalizer) idx.source).versionPicks.put(TextNormalizer.makeKey(key, s), newQ);
            ((Map) idx.title).clear();
        }
        if (hub.cache != null) {
            try {
                SharedPreferences.Editor editor = UiStyle.prefs.edit();
                HashMap picks = ((TextNormalizer) hub.cache.source).versionPicks;
                editor.putString("setlistVerPick", new JSONObject(new HashMap<>(picks)).toString()).apply();
            } catch (Throwable ignore) {}
        }
        song.quality = key;
        ScoreSession store = this.setlistStore;
        PlaylistData list = store.currentList();
        int i = ScoreSession.indexOfSong(list, songId);
        if (i >= 0) {
            String pdf = newVer.path == null ? null : PdfLibrary.instance.resolveThumbPath(newVer.path);
            if (pdf == null) {
                result = "读不到这份谱";
            } else {
                SongEntry target = (SongEntry) list.songs.get(i);
                if (target.quality == null || target.quality.isEmpty()) target.quality = target.title;
                target.sha = pdf;
                target.title = newVer.title;
                target.path = newVer.path;
                target.unsure = false;
                store.pagePositions.remove(target.id);
                if (store.tempSong == null && i == store.listIndex) {
                    store.pageIndex = 0;
                    store.scrollDirection = 0;
                }
                store.saveLists();
                store.clampIndices();
                store.onStateChanged();
                result = "已换成：" + newVer.title;
            }
        }
        return result;
    }

    public final ArrayList<PageInfo> loadVersions(SongEntry song) {
        ArrayList<PageInfo> result = new ArrayList<>();
        if (song != null && "ipad".equals(song.src)) {
            SongListParser hub = this.clipboardHint.loadSetlistIndex();
            String alt = song.qualityAlt;
            String singer = song.singer;
            String songKey = song.key;
            String chord = SongListParser.extractChord(song.title, song.quality);
            String author = alt == null ? "" : alt;
            if (singer == null) singer = "";
            if (alt != null && !alt.isEmpty() && alt.equals(singer)) singer = "";
            String name = SongListParser2.trimWhitespace(chord == null ? "" : chord);
            List pool;
            if (name.isEmpty()) {
                pool = new ArrayList<>();
            } else {
                if (songKey == null) songKey = "";
                String cacheKey = StringBuilders.join(new StringBuilder().append(name).append("\u0001").append(author).append("\u0001").append(songKey), "\u0001", singer);
                pool = (List) ((Map) hub.title).get(cacheKey);
                if (pool == null) {
                    ArrayList matches = new ArrayList<>();
                    pool = matches;
                    TextNormalizer picker = (TextNormalizer) hub.source;
                    SongMeta query = new SongMeta();
                    query.title = name;
                    query.author = author;
                    query.path = songKey;
                    query.coverUrl = singer;
                    SearchState state = picker.match(query);
                    ArrayList ids;
                    if (state.selectedIndex < 0) {
                        // No direct hit: take the best 20 candidates
                        ArrayList items = new ArrayList<>(picker.candidates(name));
                        Collections.sort(items, new SortComparator2(picker, 1));
                        ids = new ArrayList<>();
                        for (int i = 0; i < items.size() && i < 20; i++) ids.add(Integer.valueOf(((int[]) items.get(i))[0]));
                    } else {
                        ArrayList all = state.items;
                        ids = new ArrayList<>(all.subList(0, Math.min(20, all.size())));
                    }
                    Iterator iterator = ids.iterator();
                    while (iterator.hasNext()) {
                        int index = (Integer) iterator.next();
                        matches.add((PageInfo) ((List) hub.entries).get(index));
                    }
                    if (((Map) hub.title).size() > 400) ((Map) hub.title).clear();
                    ((Map) hub.title).put(cacheKey, pool);
                }
            }
            for (PageInfo e : (List<PageInfo>) pool) result.add(new PageInfo(e.title, e.path));
        }
        return result;
    }

    public final LinearLayout buildVersionList(ScorePanelView panel, String songId) {
        Context ctx = panel.getContext();
        LinearLayout root = new LinearLayout(ctx);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        SongEntry song = findSong(songId);
        if (song == null) {
            TextView msg = UiStyle.createTextView(ctx, "这首已经不在歌单里了", 17, -1724105661, 0);
            msg.setPadding(UiStyle.dp(30), UiStyle.dp(30), UiStyle.dp(30), UiStyle.dp(30));
            root.addView(msg);
            return root;
        }
        ArrayList<PageInfo> versions = loadVersions(song);
        String key = SongListParser.extractChord(song.title, song.quality);
        LinearLayout head = new LinearLayout(ctx);
        head.setOrientation(LinearLayout.VERTICAL);
        head.setPadding(UiStyle.dp(16), UiStyle.dp(10), UiStyle.dp(16), UiStyle.dp(10));
        head.addView(UiStyle.createTextView(ctx, "《" + key + "》在谱库里有 " + versions.size() + " 个版本", 17, Color.BLACK, 1));
        TextView hint = UiStyle.createTextView(ctx, "点开看整张谱，确定了点「用这个」。歌单里的位置和调不变", 13, -1724105661, 0);
        LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
        hp.topMargin = UiStyle.dp(4);
        head.addView(hint, hp);
        root.addView(head);
        if (versions.isEmpty()) {
            TextView msg = UiStyle.createTextView(ctx, "谱库里没找到《" + key + "》", 17, -1724105661, 0);
            msg.setPadding(UiStyle.dp(30), UiStyle.dp(30), UiStyle.dp(30), UiStyle.dp(30));
            root.addView(msg);
            return root;
        }
        // Find the version currently in use: by path, then by title, then by resolved file
        String cur = null;
        if (song.path != null) {
            for (PageInfo v : versions) if (song.path.equals(v.path)) { cur = v.getDisplayName(); break; }
        }
        if (cur == null) {
            ArrayList<PageInfo> sameTitle = new ArrayList<>();
            for (PageInfo v : versions) if (v.title.equals(song.title)) sameTitle.add(v);
            if (sameTitle.size() == 1) {
                cur = sameTitle.get(0).getDisplayName();
            } else {
                for (PageInfo v : sameTitle) {
                    String sha = PdfLibrary.instance.resolveThumbPath(v.path);
                    if (sha != null && sha.equals(song.sha)) { cur = v.getDisplayName(); break; }
                }
            }
        }
        float scale = ScorePanelView.getSearchScale();
        float thumbScale = scale * (UiStyle.landscapeMode ? 0.62f : 1f);
        ReorderScrollView list = new ReorderScrollView(panel, ctx);
        list.dragging = true;
        int curPos = -1;
        { int i = 0; for (final PageInfo v : versions) {
            boolean isCur = v.getDisplayName().equals(cur);
            if (isCur) curPos = i; i++;
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiStyle.dp(14), UiStyle.dp(1), UiStyle.dp(6), UiStyle.dp(1));
            LinearLayout meta = new LinearLayout(ctx);
            meta.setOrientation(LinearLayout.VERTICAL);
            TextView title = UiStyle.createTextView(ctx, v.title, Math.max(0.8f, scale) * (UiStyle.landscapeMode ? 19 : 22), Color.BLACK, 0);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            meta.addView(title);
            String folder;
            if (v.path == null) {
                folder = v.source != null ? v.source : "";
            } else {
                String[] seg = v.path.split("/");
                StringBuilder sb = new StringBuilder(v.path.startsWith("my/") ? "谱库" : (PdfLibrary.instance.treeName.isEmpty() ? "选的文件夹" : PdfLibrary.instance.treeName));
                for (int j = 1; j < seg.length - 1; j++) sb.append(" / ").append(seg[j]);
                folder = sb.toString();
            }
            LinearLayout folderRow = UiStyle.createIconRow(ctx, "folder", folder, -1724105661, Math.max(scale, 0.85f) * 14);
            folderRow.setClickable(false);
            folderRow.setOnTouchListener(null);
            TextView ft = (TextView) folderRow.getChildAt(1);
            ft.setMaxLines(2);
            ft.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(-2, -2);
            fp.topMargin = UiStyle.dp(4);
            meta.addView(folderRow, fp);
            if (isCur) {
                TextView tag = UiStyle.createTextView(ctx, "正在用", 13, Color.WHITE, 2);
                tag.setBackground(UiStyle.createRoundedBackground(-16745729, 11));
                tag.setPadding(UiStyle.dp(8), UiStyle.dp(2), UiStyle.dp(8), UiStyle.dp(2));
                LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(-2, -2);
                bp.topMargin = UiStyle.dp(4);
                meta.addView(tag, bp);
            }
            row.addView(meta, new LinearLayout.LayoutParams(0, -2, 1));
            if (!isCur) {
                TextView use = UiStyle.createTextView(ctx, "用这个", 17, Color.WHITE, 2);
                use.setBackground(UiStyle.createRoundedBackground(-16745729, 20));
                use.setPadding(UiStyle.dp(14), UiStyle.dp(9), UiStyle.dp(14), UiStyle.dp(9));
                use.setOnClickListener(new DialogClickHandler(v, panel, this, songId));
                UiStyle.setPressFeedback(use);
                LinearLayout.LayoutParams up = new LinearLayout.LayoutParams(-2, -2);
                up.leftMargin = UiStyle.dp(8);
                up.rightMargin = UiStyle.dp(8);
                row.addView(use, up);
            }
            View thumb = ScorePanelView.createCoverTile(ctx, thumbScale, null);
            ImageView img = (ImageView) thumb.getTag();
            PdfLibrary.instance.loadThumbnail(v.path, new BitmapViewCallback(img, 1));
            row.addView(thumb);
            SwipeActionLayout item = list.addItem(row, isCur ? UiStyle.withAlpha(-16745729, 0.15f) : 0, null);
            item.dividerInset = UiStyle.dp(14);
            item.onTapRunnable = new PreviewLoadTask(this, songId, v, panel, 2);
        }
        }
        root.addView(list, new LinearLayout.LayoutParams(-1, 0, 1));
        if (curPos > 0) list.post(new DispatchRunnable2(list, curPos, 6));
        return root;
    }
}

package unnamed;

import android.graphics.pdf.PdfRenderer;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.util.HashSet;
import java.util.Iterator;

/**
 * Action 0 deletes PDFs that nothing references and reports the bytes freed. Any other action
 * removes the panel from the root layout.
 */
public final class PdfCacheCleaner implements Runnable {
    public final int action;
    public final ScoreActivity activity;
    public final ScorePanelView host;

    public PdfCacheCleaner(ScoreActivity activity, ScorePanelView host, int action) {
        this.action = action;
        this.activity = activity;
        this.host = host;
    }

    @Override
    public final void run() {
        switch (this.action) {
            case 0:
                ScoreActivity scoreActivity = this.activity;
                ScorePanelView panel = this.host;
                ScoreSession session = scoreActivity.player;
                long freed = 0;
                // Collect every PDF still referenced by a playlist, the temp song or a recent score
                HashSet keep = new HashSet();
                Iterator listIterator = session.listStore.lists.iterator();
                while (listIterator.hasNext()) {
                    Iterator songIterator = ((PlaylistData) listIterator.next()).songs.iterator();
                    while (songIterator.hasNext()) {
                        keep.add(((SongEntry) songIterator.next()).sha);
                    }
                }
                SongEntry tempSong = session.tempSong;
                if (tempSong != null) {
                    keep.add(tempSong.sha);
                }
                Iterator recentIterator = session.recentScores.iterator();
                while (recentIterator.hasNext()) {
                    keep.add(((SongRecord) recentIterator.next()).name);
                }
                // listFiles returns null when the directory is missing or unreadable. In that case
                // nothing is deleted.
                File[] listFiles = session.pdfDir.listFiles();
                if (listFiles != null) {
                    for (File f : listFiles) {
                        String n = f.getName();
                        // Files are named "<sha>.pdf", and the stem is matched against the keep
                        // set. Recent scores contribute their name field.
                        if (n.endsWith(".pdf") && !keep.contains(n.substring(0, n.length() - 4))) {
                            // The size is read before deletion, while the file still exists.
                            long sz = f.length();
                            // Under the renderer lock, any open renderer for the file is closed
                            // and evicted and its page count dropped before the file is deleted.
                            synchronized (PdfPageRenderer.lock) {
                                PdfRenderer r = (PdfRenderer) PdfPageRenderer.documentCache.remove(f.getPath());
                                if (r != null) {
                                    try {
                                        r.close();
                                    } catch (Throwable ignored) {
                                    }
                                }
                                synchronized (PdfPageRenderer.pageCountCache) {
                                    PdfPageRenderer.pageCountCache.remove(f.getPath());
                                }
                            }
                            // Only successful deletes count toward the freed total.
                            if (f.delete()) {
                                freed += sz;
                            }
                        }
                    }
                }
                panel.showToast(freed > 0 ? "腾出了 " + ScoreUtil.formatFileSize(freed) : "没有可清理的");
                panel.refresh();
                return;
            default:
                this.activity.rootLayout.removeView(this.host);
                return;
        }
    }
}

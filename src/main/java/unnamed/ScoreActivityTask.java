/*
 * Runnable that holds an activity and a state number and, when run, performs one activity action
 * for that number. The actions include file and folder pickers, tool launches after closing the
 * song panel, toasts, follow-cache loading, page syncing from the follow panel's scroll, and
 * refreshes of the song, tempo badge and song panel. Some numbers only post another task with a
 * different number to the activity's uiHandler, so that work runs in a later pass of that handler.
 * Numbers without a case reach default, which resets zoom and cached UI only when the root
 * layout's size differs from the last recorded size.
 */
package unnamed;

import android.util.Log;
import android.view.View;
import android.widget.FrameLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.util.ArrayList;

/**
 * 按编号分派的 ScoreActivity 动作，供 post 和回调用。
 */
public final class ScoreActivityTask implements Runnable {
    public final int stateId;
    public final ScoreActivity activity;

    public ScoreActivityTask(ScoreActivity activity, int stateId) {
        this.stateId = stateId;
        this.activity = activity;
    }

    @Override
    public final void run() {
        ScoreActivity scoreActivity = this.activity;
        switch (this.stateId) {
            default: {
                // Repeated calls at an unchanged size do nothing. On a change, the new size is
                // stored first, zoom is reset to 1 at the origin, any menu popup is stopped and
                // removed, and the footer and key prefix are blanked before the song, tempo badge
                // and panel width are refreshed.
                if (scoreActivity.rootLayout.getWidth() != scoreActivity.lastWidthState || scoreActivity.rootLayout.getHeight() != scoreActivity.lastHeightState) {
                    scoreActivity.lastWidthState = scoreActivity.rootLayout.getWidth();
                    scoreActivity.lastHeightState = scoreActivity.rootLayout.getHeight();
                    scoreActivity.setZoom(1.0f, 0.0f, 0.0f, false);
                    View view = scoreActivity.menuPopup;
                    if (view != null) {
                        // The running animation is cancelled before the view is removed and the
                        // field cleared, so nothing keeps animating a popup that is gone.
                        view.animate().cancel();
                        scoreActivity.rootLayout.removeView(scoreActivity.menuPopup);
                        scoreActivity.menuPopup = null;
                    }
                    scoreActivity.lastFooter = "";
                    scoreActivity.followPanel.keyPrefix = "";
                    scoreActivity.refreshSong();
                    scoreActivity.refreshTempoBadge();
                    ScorePanelView scorePanelView = scoreActivity.songPanel;
                    if (scorePanelView != null) {
                        scorePanelView.updatePanelWidth();
                    }
                }
                return;
            }
            case 0: {
                // Numbers 0, 7 and 9 all open the file picker, and 1, 8 and 10 all open the folder
                // picker.
                scoreActivity.pickFiles();
                return;
            }
            case 1: {
                scoreActivity.pickFolder();
                return;
            }
            case 2: {
                // The song panel is closed before the tool runs on the activity; the same order
                // holds for cases 3 and 4.
                scoreActivity.closeSongPanel();
                ScoreUtil.annotator.runAction(scoreActivity);
                return;
            }
            case 3: {
                scoreActivity.closeSongPanel();
                ScoreUtil.pianoTool.runAction(scoreActivity);
                return;
            }
            case 4: {
                scoreActivity.closeSongPanel();
                ScoreUtil.transposer.runAction(scoreActivity);
                return;
            }
            case 5: {
                ScoreUtil.openPrivacyPage(scoreActivity);
                return;
            }
            case 6: {
                ScoreUtil.shareTool.runAction(scoreActivity);
                return;
            }
            case 7: {
                scoreActivity.pickFiles();
                return;
            }
            case 8: {
                scoreActivity.pickFolder();
                return;
            }
            case 9: {
                scoreActivity.pickFiles();
                return;
            }
            case 10: {
                scoreActivity.pickFolder();
                return;
            }
            case 11: {
                // The follow cache loads only when there is a current path, an active song and
                // follow is on, and only for scores of at most 20 pages.
                if (scoreActivity.currentPath != null && scoreActivity.player.activeSong() != null && ScoreUtil.isFollowOn()) {
                    File file = scoreActivity.scoreFile(scoreActivity.currentPath);
                    if (PdfPageRenderer.getPageCount(file) <= 20) {
                        scoreActivity.followCache.scheduleLoad(scoreActivity.currentPath, file);
                    }
                }
                return;
            }
            case 12: {
                scoreActivity.messageView.animate().alpha(0.0f).setDuration(300L).start();
                return;
            }
            case 13: {
                // Numbers 13, 14 and 16 only post 25, 24 and 26, which refresh the UI, refresh the
                // tempo badge and reset the footer plus song respectively.
                scoreActivity.uiHandler.post(new ScoreActivityTask(scoreActivity, 25));
                return;
            }
            case 14: {
                scoreActivity.uiHandler.post(new ScoreActivityTask(scoreActivity, 24));
                return;
            }
            case 15: {
                if (scoreActivity.currentPath != null && scoreActivity.player.activeSong() != null) {
                    String string = scoreActivity.currentPath;
                    Math.max(1, PdfPageRenderer.getPageCount(scoreActivity.scoreFile(string)));
                    scoreActivity.prepareScore(string);
                }
                scoreActivity.refreshUi();
                // Follow starts only if the activity is waiting to start, is not already
                // following, and the current path is the pending one.
                if (scoreActivity.waitingStart && !scoreActivity.following && scoreActivity.currentPath != null && scoreActivity.currentPath.equals(scoreActivity.pendingPath)) {
                    scoreActivity.startFollow();
                    return;
                }
                return;
            }
            case 16: {
                scoreActivity.uiHandler.post(new ScoreActivityTask(scoreActivity, 26));
                return;
            }
            case 17: {
                scoreActivity.refreshSong();
                ScorePanelView scorePanelView = scoreActivity.songPanel;
                if (scorePanelView != null) {
                    ScoreSession session = scorePanelView.session;
                    // Builds a signature from the list id and index, the number of lists, whether
                    // a temp song exists, each list's title and song count, and each current
                    // song's id, sha, key and unsure flag; an unchanged session yields the same
                    // string and rebuilds nothing.
                    StringBuilder stringBuilder = new StringBuilder(session.listId + session.listIndex + "|" + session.listStore.lists.size() + (session.tempSong != null));
                    for (PlaylistData playlist : (ArrayList<PlaylistData>) session.listStore.lists) {
                        stringBuilder.append(playlist.title);
                        stringBuilder.append(playlist.songs.size());
                    }
                    for (SongEntry songEntry : (ArrayList<SongEntry>) session.currentList().songs) {
                        stringBuilder.append(songEntry.id);
                        stringBuilder.append(songEntry.sha);
                        stringBuilder.append(songEntry.key);
                        stringBuilder.append(songEntry.unsure);
                    }
                    String string = stringBuilder.toString();
                    if (!string.equals(scorePanelView.pendingText)) {
                        // The signature is stored before any rebuild, so even when a mode skips
                        // its rebuild (for example during a drag), the same signature will not
                        // trigger one later.
                        scorePanelView.pendingText = string;
                        // Mode 0 rebuilds the toolbar and set list unless a row is being dragged,
                        // mode 3 rebuilds the set-list picker, and mode 15 rebuilds the version
                        // list only when VersionPreviewPanel.instance exists.
                        if (scorePanelView.mode == 0) {
                            boolean n3;
                            n3 = scorePanelView.menuList != null && scorePanelView.menuList.draggedItem != null;
                            if (!n3) {
                                scorePanelView.rebuildToolbar();
                                scorePanelView.bodyFrame.removeAllViews();
                                scorePanelView.bodyFrame.addView(scorePanelView.buildSetlistView(), new FrameLayout.LayoutParams(-1, -1));
                            }
                        }
                        if (scorePanelView.mode == 3) {
                            scorePanelView.bodyFrame.removeAllViews();
                            scorePanelView.bodyFrame.addView(scorePanelView.buildSetlistPicker(), new FrameLayout.LayoutParams(-1, -1));
                        }
                        if (scorePanelView.mode == 15 && VersionPreviewPanel.instance != null) {
                            scorePanelView.bodyFrame.removeAllViews();
                            scorePanelView.bodyFrame.addView(VersionPreviewPanel.instance.buildVersionList(scorePanelView, scorePanelView.pendingQuery), new FrameLayout.LayoutParams(-1, -1));
                            return;
                        }
                    }
                }
                return;
            }
            case 18: {
                scoreActivity.closeSongPanel();
                return;
            }
            case 19: {
                try {
                    // If loading the asset throws anything, the failure is logged under "YSBAR"
                    // and the cache resets and model loading below are skipped.
                    GzipStringTable.load(scoreActivity.getAssets().open("text_table.bin"));
                    // What was cached from lookups before the table was there is built again.
                    SongListParser2.artistSet = null;
                    ScoreUtil.scoreLoader.model.cache = null;
                    LayoutAnalyzer.loadModels(new ScoreMenuHandler(scoreActivity, 8));
                    return;
                }
                catch (Throwable throwable) {
                    Log.w("YSBAR", "marks " + throwable);
                    return;
                }
            }
            case 20: {
                if (scoreActivity.followPanel.getVisibility() != View.VISIBLE) {
                    return;
                }
                int n;
                // The page is the one found 30% down the viewport; when the scroll is within 2 px
                // of its maximum, the last page index is used if it is higher, for example 4
                // instead of 3 for a 5-page score.
                int n4 = n = scoreActivity.followPanel.pageIndexAt(scoreActivity.followPanel.scrollOffset + scoreActivity.followPanel.viewportHeight() * 0.3f);
                if (scoreActivity.followPanel.maxScrollOffset() > 0.0f) {
                    n4 = n;
                    if (scoreActivity.followPanel.scrollOffset >= scoreActivity.followPanel.maxScrollOffset() - 2.0f) {
                        n4 = Math.max(n, scoreActivity.followPanel.pageBounds.size() - 1);
                    }
                }
                // When the computed page is already current, nothing changes and both flags stay
                // as they were.
                if (n4 == scoreActivity.player.currentPage()) return;
                // Both flags are set before setPage, and only when the page actually changes.
                scoreActivity.scrollPending = true;
                scoreActivity.suppressScrollSync = true;
                scoreActivity.player.setPage(n4);
                return;
            }
            case 21: {
                scoreActivity.refreshSong();
                return;
            }
            case 22: {
                scoreActivity.refreshSong();
                return;
            }
            case 23: {
                scoreActivity.swipeBlocked = false;
                return;
            }
            case 24: {
                scoreActivity.refreshTempoBadge();
                return;
            }
            case 25: {
                scoreActivity.refreshUi();
                return;
            }
            case 26: {
                scoreActivity.lastFooter = "";
                scoreActivity.followPanel.keyPrefix = "";
                scoreActivity.refreshSong();
                return;
            }
            case 27: {
                // The toast tells the user that only PDFs and images can be opened.
                scoreActivity.showToast("打不开这份文件（只认 PDF 和图片）");
                return;
            }
        }
    }
}

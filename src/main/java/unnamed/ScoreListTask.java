/*
 * Runs one list-row action for a ScorePanelView, with the mode and row index fixed at
 * construction; the actions edit or read the shared ScoreSession, or scroll the results list.
 */
package unnamed;

import java.util.ArrayList;

/**
 * 谱子列表里对某一项的动作：0 删最近项，1 选中并关面板，2 从当前歌单删掉，其它滚到这一项。
 */
public final class ScoreListTask implements Runnable {
    public final int mode;
    public final ScorePanelView host;
    public final int index;

    public ScoreListTask(ScorePanelView host, int index, int mode) {
        this.mode = mode;
        this.host = host;
        this.index = index;
    }

    @Override
    public void run() {
        int i = mode;
        int i2 = this.index;
        ScorePanelView host = this.host;
        switch (i) {
            case 0: {
                ScoreSession state = host.session;
                // An out-of-range index skips the removal and the save, but the panel still
                // refreshes.
                if (i2 >= 0 && i2 < state.recentScores.size()) {
                    state.recentScores.remove(i2);
                    state.saveRecent();
                }
                host.refresh();
                return;
            }
            case 1: {
                ScoreSession s = host.session;
                s.selectSongIndex(i2);
                host.activity.closeSongPanel();
                return;
            }
            case 2: {
                ScoreSession state = host.session;
                PlaylistData list = state.currentList();
                if (i2 >= 0 && i2 < list.songs.size()) {
                    // The selected song is read before the removal, while listIndex still points
                    // at its old position.
                    SongEntry selected = state.selectedSong();
                    boolean isSelected;
                    if (i2 == state.listIndex) {
                        isSelected = true;
                    } else {
                        isSelected = false;
                    }
                    list.songs.remove(i2);
                    // 删的不是当前歌时，按 id 找回它的新位置
                    if (selected != null && !isSelected) {
                        // Example: with songs A, B, C and B selected (listIndex 1), removing A
                        // leaves B, C, and the id lookup moves listIndex to 0.
                        int same = ScoreSession.indexOfSong(list, selected.id);
                        if (same >= 0) {
                            state.listIndex = same;
                        }
                    }
                    if (isSelected) {
                        // When the current song is removed, listIndex is kept and now names the
                        // following song, while the page and scroll direction restart.
                        state.pageIndex = 0;
                        state.scrollDirection = 0;
                    }
                    state.saveLists();
                    state.clampIndices();
                    state.onStateChanged();
                }
                return;
            }
            default: {
                ReorderScrollView list = host.resultsList;
                if (list != null) {
                    // The scroll happens only when the results list exists; otherwise the call
                    // does nothing.
                    list.scrollToItem(i2);
                }
                return;
            }
        }
    }
}

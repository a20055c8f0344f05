/*
 * Runs one of three deferred actions chosen by selector, reading first and second as objects and
 * index and target as integers whose meaning depends on the case. Case 0 reapplies a scene choice
 * to a piano slot. Case 1 finishes a drag reorder in the current playlist and saves the result.
 * Any other selector renders a batch of score pages.
 */
package unnamed;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.ArrayList;
import java.util.Iterator;

public final class CallbackTask implements Runnable {
    public final int selector;
    public final Object first;
    public final Object second;
    public final int index;
    public final int target;

    public CallbackTask(Object first, Object second, int index, int target, int selector) {
        this.selector = selector;
        this.first = first;
        this.second = second;
        this.index = index;
        this.target = target;
    }

    @Override
    public void run() {
        switch (this.selector) {
            case 0:
                PianoPairManager pianoPairManager = (PianoPairManager) this.first;
                // The scene is applied only while the slot's curId still equals the captured id
                // string, so a callback queued before the slot changed does nothing.
                if (((String) this.second).equals(pianoPairManager.slotFor(this.index).curId)) {
                    pianoPairManager.selectScene(this.index, this.target, true);
                    return;
                }
                return;
            case 1:
                ReorderScrollView reorderScrollView = (ReorderScrollView) this.first;
                SwipeActionLayout swipeActionLayout = (SwipeActionLayout) this.second;
                swipeActionLayout.setElevation(0.0f);
                // When the drop lands where it started, the row is only moved back to rest, with
                // no list change or save.
                if (this.index != this.target) {
                    ScoreSession scoreSession = reorderScrollView.listener.owner.session;
                    SongEntry selectedSong = scoreSession.selectedSong();
                    PlaylistData currentList = scoreSession.currentList();
                    // All four bounds are checked before anything moves, so an out-of-range index
                    // skips both the move and the saving below.
                    if (this.index >= 0 && this.index < currentList.songs.size() && this.target >= 0 && this.target < currentList.songs.size() && this.index != this.target) {
                        // Removing and then inserting moves one entry. With songs A,B,C,D, index 1
                        // and target 3, B is removed to give A,C,D and then inserted at 3 to give
                        // A,C,D,B.
                        currentList.songs.add(this.target, (SongEntry) currentList.songs.remove(this.index));
                        if (selectedSong != null) {
                            // The selected song is found again by id, so listIndex keeps pointing
                            // at the same song after the entries shift.
                            int indexOfSong = ScoreSession.indexOfSong(currentList, selectedSong.id);
                            if (indexOfSong >= 0) {
                                scoreSession.listIndex = indexOfSong;
                            }
                        }
                        scoreSession.saveLists();
                        scoreSession.savePosition();
                        scoreSession.onStateChanged();
                        return;
                    }
                    return;
                }
                swipeActionLayout.setTranslationY(0.0f);
                return;
            default:
                ScoreActivity scoreActivity = (ScoreActivity) this.first;
                ArrayList arrayList = (ArrayList) this.second;
                Iterator it = arrayList.iterator();
                while (it.hasNext()) {
                    Object[] next = (Object[]) it.next();
                    // Each element is a name and page-number pair. index and target are passed
                    // unchanged as the last two renderPage arguments for every page, and the
                    // returned value is not kept.
                    PdfPageRenderer.renderPage(scoreActivity.scoreFile((String) next[0]), ((Integer) next[1]).intValue(), this.index, this.target);
                }
                return;
        }
    }
}

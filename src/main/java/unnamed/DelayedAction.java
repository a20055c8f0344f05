/*
 * Runnable that holds a panel and an action number and, when run, turns that number into one call
 * on the panel. Most numbers switch the panel to another mode; a few open the privacy page, focus
 * the search field, scroll the menu list, reload the current view or hide the toast. Numbers with
 * no case of their own, such as 9 or anything above 17, fall through to the end of run, which
 * clears the panel's static scroll state and switches to mode 5.
 */
package unnamed;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public final class DelayedAction implements Runnable {
    public final int actionId;
    public final ScorePanelView owner;

    public DelayedAction(ScorePanelView owner, int actionId) {
        this.actionId = actionId;
        this.owner = owner;
    }

    @Override
    public final void run() {
        // Every case returns, so only unlisted numbers reach the reset after the switch; several
        // numbers share a target mode, for example 1, 2 and 11 all go to mode 9.
        switch (this.actionId) {
            case 0: {
                this.owner.switchMode(7);
                return;
            }
            case 1: {
                this.owner.switchMode(9);
                return;
            }
            case 2: {
                this.owner.switchMode(9);
                return;
            }
            case 3: {
                this.owner.switchMode(4);
                return;
            }
            case 4: {
                this.owner.switchMode(13);
                return;
            }
            case 5: {
                this.owner.switchMode(10);
                return;
            }
            case 6: {
                this.owner.switchMode(14);
                return;
            }
            case 7: {
                this.owner.switchMode(11);
                return;
            }
            case 8: {
                this.owner.switchMode(6);
                return;
            }
            case 10: {
                this.owner.switchMode(8);
                return;
            }
            case 11: {
                this.owner.switchMode(9);
                return;
            }
            case 12: {
                ScoreUtil.openPrivacyPage(this.owner.activity);
                return;
            }
            case 13: {
                this.owner.switchMode(10);
                return;
            }
            case 14: {
                // The search field is focused only if the panel is still in mode 1 at the moment
                // this runs, so the keyboard is not raised in any other mode.
                if (this.owner.mode != 1) return;
                this.owner.focusAndShowKeyboard(this.owner.searchInput);
                return;
            }
            case 15: {
                ReorderScrollView reorderScrollView = this.owner.menuList;
                // With no menu list there is nothing to scroll; the target row is the session's
                // current listIndex.
                if (reorderScrollView == null) return;
                reorderScrollView.scrollToItem(this.owner.session.listIndex);
                return;
            }
            case 16: {
                // Picks a reload by mode: mode 5 refreshes the library, mode 1 re-runs a non-blank
                // search, modes 8, 2 and 15 call refresh, and mode 0 rebuilds the set list unless
                // a row is being dragged; mode 1 with a blank search and all other modes do
                // nothing.
                int n2 = this.owner.mode;
                if (n2 == 5) {
                    this.owner.refreshLibraryList();
                    return;
                }
                if (n2 == 1 && !this.owner.searchText.trim().isEmpty()) {
                    this.owner.runSearch();
                    return;
                }
                n2 = this.owner.mode;
                if (n2 == 8 || n2 == 2 || n2 == 15) {
                    this.owner.refresh();
                    return;
                }
                if (n2 != 0) return;
                // A rebuild would remove every view in the body frame, including the list holding
                // the dragged item, so no rebuild happens while a drag is under way.
                n2 = this.owner.menuList != null && this.owner.menuList.draggedItem != null ? 1 : 0;
                if (n2 != 0) return;
                ViewGroup viewGroup = this.owner.bodyFrame;
                viewGroup.removeAllViews();
                // Both -1 values are MATCH_PARENT, so the new set list fills the body frame.
                viewGroup.addView(this.owner.buildSetlistView(), new FrameLayout.LayoutParams(-1, -1));
                return;
            }
            case 17: {
                this.owner.toastView.setVisibility(View.GONE);
                return;
            }
        }
        // Reached only by numbers without a case; the static target is cleared and -1 stored as
        // the position before mode 5 is shown.
        ScorePanelView.pendingScrollTarget = null;
        ScorePanelView.savedListPosition = -1;
        this.owner.switchMode(5);
    }
}

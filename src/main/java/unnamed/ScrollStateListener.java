/*
 * Hides the owner's keyboard when the user starts dragging the list.
 */
package unnamed;

import android.widget.AbsListView;

public final class ScrollStateListener implements AbsListView.OnScrollListener {
    public final ScorePanelView owner;

    public ScrollStateListener(ScorePanelView owner) {
        this.owner = owner;
    }

    public final void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
    }

    public final void onScrollStateChanged(AbsListView view, int scrollState) {
        // State 1 is SCROLL_STATE_TOUCH_SCROLL, so the keyboard hides when a finger drag begins,
        // not during a fling or when the list goes idle.
        if (scrollState == 1) {
            this.owner.hideKeyboard();
        }
    }
}

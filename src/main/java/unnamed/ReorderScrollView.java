/*
 * A scroll view holding a vertical list of swipeable rows that can be reordered by dragging.
 * addItem appends a SwipeActionLayout and records its position. startDrag lifts a row when no drag
 * is flagged and a listener is set: it closes every swipe, raises and enlarges the row, and stops
 * touch interception. finishDrag animates the dragged row by the summed heights of the rows it
 * passed, then gives CallbackTask the row and the from and to indices at the animation's end.
 */
package unnamed;

import android.content.Context;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;

import java.util.ArrayList;

public final class ReorderScrollView extends ScrollView {
    public final ArrayList<SwipeActionLayout> items = new ArrayList<>();
    public final LinearLayout container;
    public SwipeActionLayout draggedItem;
    public float touchY;
    public float dragOffset;
    public int fromIndex;
    public int toIndex;
    public boolean dragging;
    public PrefToggleListener listener;

    public ReorderScrollView(ScorePanelView owner, Context context) {
        super(context);
        setBackgroundColor(-1);
        this.container = new LinearLayout(context);
        this.container.setOrientation(LinearLayout.VERTICAL);
        addView(this.container, new FrameLayout.LayoutParams(-1, -2));
    }

    public final SwipeActionLayout addItem(LinearLayout header, int onContentLeft, ImageView iconView) {
        SwipeActionLayout itemView = new SwipeActionLayout(getContext(), this, header, onContentLeft, iconView);
        // position equals the list index at insertion; finishDrag compares it with fromIndex and
        // toIndex.
        itemView.position = this.items.size();
        this.items.add(itemView);
        this.container.addView(itemView, new LinearLayout.LayoutParams(-1, -2));
        return itemView;
    }

    public final void scrollToItem(int position) {
        if (position >= 0 && position < this.items.size()) {
            SwipeActionLayout target = (SwipeActionLayout) this.items.get(position);
            int top = target.getTop();
            int height = target.getHeight();
            // Centres the item in the viewport; for example, top 800, height 100 and a 600-pixel
            // viewport give 550, clamped at 0 near the top. Positions out of range do nothing.
            int scrollTarget = top + height / 2 - getHeight() / 2;
            scrollTo(0, Math.max(0, scrollTarget));
        }
    }

    public final void finishDrag() {
        View draggedItem = this.draggedItem;
        if (draggedItem == null) {
            return;
        }

        // Cleared before the animation starts, so a second finishDrag call returns early.
        this.draggedItem = null;
        // Total height of the items the dragged one moved past.
        float shift = 0.0f;

        for (SwipeActionLayout item : (ArrayList<SwipeActionLayout>) this.items) {
            if (item != draggedItem) {
                // Moving down from 1 to 3 counts the rows at positions 2 and 3; moving up from 3
                // to 1 counts the rows at 1 and 2, with heights negated so the shift goes upward.
                if ((this.fromIndex < this.toIndex) && (item.position > this.fromIndex) && (item.position <= this.toIndex) || (this.fromIndex > this.toIndex) && (item.position >= this.toIndex) && (item.position < this.fromIndex)) {
                    int delta = item.getHeight();
                    if (this.fromIndex >= this.toIndex) {
                        delta = -delta;
                    }

                    shift = delta + shift;
                }
            }
        }

        int from = this.fromIndex;
        int to = this.toIndex;
        // Returns to scale 1 over 160 ms; CallbackTask receives the row and both indices only when
        // the animation ends.
        draggedItem.animate().translationY(shift).scaleX(1.0F).scaleY(1.0F).setDuration(160L).withEndAction(new CallbackTask(this, draggedItem, from, to, 1)).start();
    }

    public final void startDrag(SwipeActionLayout item, float rawY) {
        // Ignored while dragging is set or when no listener is attached.
        if (!this.dragging) {
            if (this.listener != null) {

                // Every row's swipe is closed so none stays open during the drag.
                for (SwipeActionLayout swipeItem : (ArrayList<SwipeActionLayout>) this.items) {
                    if (swipeItem != null) {
                        swipeItem.closeSwipe();
                    }
                }

                this.draggedItem = item;
                this.fromIndex = item.position;
                this.toIndex = item.position;
                this.touchY = rawY;
                this.dragOffset = 0.0F;
                // 10 dp of elevation lifts the row visually, and the white background keeps it
                // opaque over the rows it passes.
                item.setElevation(10.0F * UiStyle.density);
                item.animate().scaleX(1.02F).scaleY(1.02F).setDuration(120L).start();
                item.setBackgroundColor(-1);
                UiStyle.performHaptic(item, false);
                // Stops this scroll view and its ancestors from intercepting the rest of the
                // gesture, so scrolling does not take over the drag.
                requestDisallowInterceptTouchEvent(true);
            }
        }
    }
}

/*
 * A list row that supports swipe-left to reveal action buttons, handle drag to reorder, long-press
 * and tap. It intercepts every touch and onTouchEvent sorts the gesture: a down on the handle
 * starts a drag shared through listContainer, a mostly horizontal move past touch slop starts a
 * swipe, and an up without movement becomes a tap. Rows share listContainer's drag fields and
 * close each other's swipe, so only one stays open.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

public final class SwipeActionLayout extends FrameLayout {
    /**
     * Adds a blue icon-and-label panel that runs onClick, inserted at index 0 so it sits left of
     * the delete panel; setting customActionRunnable also enables swiping when no delete action
     * exists.
     */
    public final void addCustomAction(String action, String icon, Runnable onClick) {
        Context context = getContext();
        this.customActionRunnable = onClick;

        customActions = new LinearLayout(context);
        customActions.setOrientation(LinearLayout.VERTICAL);
        customActions.setGravity(Gravity.CENTER);
        customActions.setBackgroundColor(0xFF007AFF);
        customActions.addView(UiStyle.createLargeIcon(context, icon, Color.WHITE, 20f));

        TextView label = UiStyle.createTextView(context, action, 13f, Color.WHITE, Typeface.BOLD);
        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = UiStyle.dp(4);
        customActions.addView(label, labelParams);

        customActions.setOnClickListener(new ClickHandler(this, onClick, 8));

        actionsContainer.addView(customActions, 0, new LinearLayout.LayoutParams(UiStyle.dp(86), LinearLayout.LayoutParams.MATCH_PARENT));
    }

    public float downX;
    public float downY;
    public float lastRawY;
    public final int touchSlop;
    /**
     * Posted 450 ms after a down that did not start a drag and removed on the first real move, up
     * or cancel, so it fires only for a press held still.
     */
    public final EventTask longPressRunnable;
    /**
     * When this and customActionRunnable are both null, the row cannot be swiped.
     */
    public Runnable deleteRunnable;
    public Runnable onTapRunnable;
    public Runnable customActionRunnable;
    /**
     * Owner of the row list and the shared drag state; every row in its items reads and writes the
     * same fields.
     */
    public final ReorderScrollView listContainer;
    public final View contentView;
    /**
     * Drag handle inside the row; when null, a drag never starts from touch.
     */
    public final View handleView;
    public final LinearLayout actionsContainer;
    public final LinearLayout deletePanel;
    public LinearLayout customActions;
    /**
     * This row's index in list order, compared against fromIndex and toIndex during a drag.
     */
    public int position;
    public boolean isSwiping;
    public boolean isDragging;
    /**
     * Set once the finger first passes touch slop; after that the gesture is no longer a tap and
     * swipe start is not rechecked.
     */
    public boolean hasMoved;
    /**
     * Content offset at touch down; non-zero when the row was already swiped open.
     */
    public float startTranslationX;
    public int dividerInset = UiStyle.dp(10);
    public final Paint dividerPaint = new Paint();

    public SwipeActionLayout(Context context, ReorderScrollView listContainer, LinearLayout contentView, int colorIndex, ImageView handleView) {
        super(context);
        this.listContainer = listContainer;
        this.contentView = contentView;
        this.handleView = handleView;
        setWillNotDraw(false);

        final int touchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
        this.touchSlop = touchSlop;

        this.deletePanel = new LinearLayout(context);
        deletePanel.setOrientation(LinearLayout.VERTICAL);
        deletePanel.setGravity(Gravity.CENTER);
        deletePanel.setBackgroundColor(0xFFFF3B30);
        deletePanel.addView(UiStyle.createLargeIcon(context, "delete", Color.WHITE, 20f));

        TextView label = UiStyle.createTextView(context, "删除", 13f, Color.WHITE, Typeface.BOLD);

        LinearLayout.LayoutParams labelParams = new LinearLayout.LayoutParams(
                LinearLayout.LayoutParams.WRAP_CONTENT,
                LinearLayout.LayoutParams.WRAP_CONTENT);
        labelParams.topMargin = UiStyle.dp(4);

        deletePanel.addView(label, labelParams);

        deletePanel.setOnClickListener(new ActionClickListener2(this, 5));

        this.actionsContainer = new LinearLayout(context);
        actionsContainer.addView(deletePanel, new LinearLayout.LayoutParams(UiStyle.dp(86), ViewGroup.LayoutParams.MATCH_PARENT));
        // Actions fill the row height at the right edge and sit under contentView, which is added
        // later and so draws on top; swiping moves contentView left to expose them.
        addView(actionsContainer, new FrameLayout.LayoutParams(-2, -1, Gravity.END));

        int bgColor = Color.WHITE;
        // The top byte of colorIndex is the blend weight and the low 24 bits a colour. Example:
        // 0x80FF0000 gives 128/255 ≈ 0.50, passed to blendColors with white and opaque red;
        // colorIndex 0 keeps plain white.
        if (colorIndex != 0) {
            float alpha = (colorIndex >>> 24) / 255f;
            bgColor = UiStyle.blendColors(Color.WHITE, 0xFF000000 | colorIndex, alpha);
        }
        contentView.setBackgroundColor(bgColor);
        addView(contentView, new FrameLayout.LayoutParams(-1, -2));
        actionsContainer.setVisibility(View.INVISIBLE);

        dividerPaint.setColor(0x4A3C3C43);
        this.longPressRunnable = new EventTask(this, listContainer, 12);
    }

    /**
     * Animates the content back to zero over 200 ms and runs DelayedAction2 at the end; does
     * nothing if the row is already closed.
     */
    public final void closeSwipe() {
        float offset = contentView.getTranslationX();
        if (offset != 0f) {
            contentView.animate().translationX(0f).setDuration(200).withEndAction(new DelayedAction2(this, 4)).start();
        }
    }

    /**
     * Hit test for taps, needed because the row intercepts all touches. Children are checked last
     * to first, so the one drawn on top wins, with coordinates made relative to each child's left
     * and top. A deeper clickable match beats its clickable parent, and contentView itself is
     * never returned.
     */
    public final View findClickableChild(View group, float targetX, float targetY) {

        if (!(group instanceof ViewGroup)) {
            if (!group.isClickable() || group == contentView) return null;
            return group;
        }

        final ViewGroup parent = (ViewGroup) group;
        for (int i = parent.getChildCount() - 1; i >= 0; i--) {
            View child = parent.getChildAt(i);
            if (child.getVisibility() != VISIBLE) continue;
            float childX = targetX - child.getLeft();
            float childY = targetY - child.getTop();
            if (childX < 0 || childY < 0 || childX > child.getWidth() || childY > child.getHeight()) continue;
            View found = findClickableChild(child, childX, childY);
            if (found != null) return found;
            if (child.isClickable()) return child;
        }
        return null;
    }

    @Override
    public final void dispatchDraw(Canvas canvas) {
        super.dispatchDraw(canvas);
        // No divider under the row being dragged or under rows shifted aside to open a gap.
        if (listContainer.draggedItem == this || getTranslationY() != 0f) return;
        // The line is half a dp thick (at least 1 px), along the bottom edge from dividerInset to
        // the right edge.
        canvas.drawRect(dividerInset, getHeight() - Math.max(1f, 0.5f * UiStyle.density), getWidth(), getHeight(), dividerPaint);
    }

    // All touches are handled by this row itself.
    @Override
    public final boolean onInterceptTouchEvent(MotionEvent ev) {
        // Since children never receive events, taps reach them only through findClickableChild in
        // ACTION_UP.
        return true;
    }

    @Override
    public final boolean onTouchEvent(MotionEvent ev) {
        switch (ev.getActionMasked()) {
            default:
                return true;
            case MotionEvent.ACTION_DOWN:
                downX = ev.getX();
                downY = ev.getY();
                lastRawY = ev.getRawY();
                startTranslationX = contentView.getTranslationX();
                isSwiping = false;
                isDragging = false;
                hasMoved = false;
                boolean onHandle = false;
                // While another drag is active, a down never starts a drag and falls through to
                // the long-press timer.
                if (!listContainer.dragging) {
                    float handleX = ev.getX();
                    View handle = handleView;
                    if (handle != null) {
                        int[] parentPos = new int[2];
                        int[] handlePos = new int[2];
                        getLocationOnScreen(parentPos);
                        handle.getLocationOnScreen(handlePos);
                        float handleLeft = handlePos[0] - parentPos[0];
                        float padding = 14*UiStyle.density;
                        // The handle's horizontal span is widened by 14 dp each side; only x is
                        // tested, so any height within the row counts.
                        onHandle = handleX >= handleLeft - padding && handleX <= handleLeft + handle.getWidth() + padding;
                    }
                }

                // A drag starts only on a closed row.
                if (onHandle && startTranslationX == 0f) {
                    isDragging = true;
                    listContainer.startDrag(this, ev.getRawY());
                } else {
                    postDelayed(longPressRunnable, 450);
                }
                return true;
            case MotionEvent.ACTION_MOVE:
                lastRawY = ev.getRawY();
                if (isDragging) {
                    float dy = ev.getRawY();
                    View dragged = listContainer.draggedItem;
                    if (dragged != null) {
                        // The dragged row's offset is the finger's raw y minus the drag start
                        // stored in touchY.
                        listContainer.dragOffset = dy - listContainer.touchY;
                        dragged.setTranslationY(listContainer.dragOffset);
                        // Auto-scroll when the dragged row nears the top or bottom edge.
                        int[] containerPos = new int[2];
                        listContainer.getLocationOnScreen(containerPos);
                        float edge = UiStyle.density * 60f;
                        int containerTop = containerPos[1];
                        // Within 60dp of either edge, each move event scrolls 12dp. dragOffsetY
                        // moves by the amount actually scrolled so the row stays under the finger.
                        int scrollBefore = listContainer.getScrollY();
                        if (dy < containerTop + edge) {
                            listContainer.scrollBy(0, -UiStyle.dp(12));
                            // Example at density 3: scrolling up 36 px moves scrollY from 100 to
                            // 64, so touchY grows by 36 and the next move yields a 36 px larger
                            // offset for the same finger position.
                            listContainer.touchY -= listContainer.getScrollY() - scrollBefore;
                        } else if (dy > listContainer.getHeight() + containerTop - edge) {
                            listContainer.scrollBy(0, UiStyle.dp(12));
                            listContainer.touchY -= listContainer.getScrollY() - scrollBefore;
                        }
                        float draggedTop = listContainer.draggedItem.getTop() + listContainer.dragOffset;
                        float draggedCenter = listContainer.draggedItem.getHeight() / 2f + draggedTop;
                        // The target starts at the origin and moves to the farthest row whose
                        // centre the dragged row's centre has crossed. Example: fromIndex 2 with
                        // the centre past rows 3 and 4 gives 4; moving up past row 1 gives 1.
                        int targetPosition = listContainer.fromIndex;
                        for (SwipeActionLayout item : listContainer.items) {
                            if (item == listContainer.draggedItem) continue;
                            float itemCenter = item.getHeight() / 2f + item.getTop();
                            if (item.position < listContainer.fromIndex && draggedCenter < itemCenter) {
                                targetPosition = Math.min(targetPosition, item.position);
                            }
                            if (item.position > listContainer.fromIndex && draggedCenter > itemCenter) {
                                targetPosition = Math.max(targetPosition, item.position);
                            }
                        }
                        // The haptic and the shifting animation run only when the target changes,
                        // not on every move.
                        if (targetPosition != listContainer.toIndex) {
                            listContainer.toIndex = targetPosition;
                            UiStyle.performHaptic(listContainer, false);
                            // Shift the rows between the start and target position to open a gap.
                            for (SwipeActionLayout item : listContainer.items) {
                                View draggedView = listContainer.draggedItem;
                                if (item == draggedView) continue;
                                int from = listContainer.fromIndex;
                                int to = listContainer.toIndex;
                                float shift;
                                // Dragging down shifts rows from+1..to up by the dragged height,
                                // dragging up shifts rows to..from-1 down, and every other row
                                // animates back to zero.
                                if (from < to && item.position > from && item.position <= to) {
                                    shift = -draggedView.getHeight();
                                } else {
                                    shift = 0f;
                                }
                                if (from > to && item.position >= to && item.position < from) {
                                    shift = listContainer.draggedItem.getHeight();
                                }
                                item.animate().translationY(shift).setDuration(180).start();
                            }
                        }
                    }
                    return true;
                }
                float deltaX = ev.getX() - downX;
                float deltaY = ev.getY() - downY;
                if (!isSwiping && !hasMoved && (Math.abs(deltaX) > touchSlop || Math.abs(deltaY) > touchSlop)) {
                    hasMoved = true;
                    removeCallbacks(longPressRunnable);
                    // A swipe needs a mostly horizontal move, an action to show, and either a
                    // leftward move or a row already open, which can then be pushed closed to the
                    // right.
                    if (Math.abs(deltaX) > Math.abs(deltaY)
                            && (deleteRunnable != null || customActionRunnable != null)
                            && (deltaX < 0f || startTranslationX < 0f)) {
                        // With only a custom action, the delete panel leaves layout so the
                        // container shrinks to the custom action alone.
                        deletePanel.setVisibility(deleteRunnable != null ? VISIBLE : View.GONE);
                        isSwiping = true;
                        // Keeps a scrolling parent from taking over the horizontal gesture.
                        getParent().requestDisallowInterceptTouchEvent(true);
                        for (SwipeActionLayout item : listContainer.items) {
                            if (item != this) {
                                item.closeSwipe();
                            }
                        }
                        actionsContainer.setVisibility(VISIBLE);
                    }
                }
                if (isSwiping) {
                    // Content moves only left, at most 60% of the row width. Example: width 1000
                    // px, start 0, deltaX −700 gives −600.
                    float translation = Math.min(0f, Math.max(-getWidth() * 0.6f, startTranslationX + deltaX));
                    contentView.setTranslationX(translation);
                }
                return true;
            case MotionEvent.ACTION_UP:
                removeCallbacks(longPressRunnable);
                if (isDragging) {
                    listContainer.finishDrag();
                    return true;
                }
                if (isSwiping) {
                    float actionWidth = actionsContainer.getWidth();
                    // The release threshold is a third of the actions width, capped at 44 dp.
                    // Example: one 86 dp action gives about 28.7 dp; two (172 dp) give 44 dp. Past
                    // it the row snaps fully open to −actionWidth, else closed, and UiPostTask
                    // receives which.
                    float maxDrag = Math.min(actionWidth / 3f, 44f * UiStyle.density);
                    boolean shouldDelete = contentView.getTranslationX() < -maxDrag;
                    contentView.animate().translationX(shouldDelete ? -actionWidth : 0f).setDuration(200).withEndAction(new UiPostTask(this, shouldDelete, 1)).start();
                    return true;
                }
                // An up after movement that started neither a drag nor a swipe does nothing.
                if (!hasMoved) {
                    boolean isOpen = contentView.getTranslationX() != 0f;
                    if (isOpen) {
                        float actionX = ev.getX() - actionsContainer.getLeft();
                        float contentRight = getWidth() + contentView.getTranslationX();
                        // A tap in the revealed strip right of the shifted content goes to the
                        // visible action under it by x; any other tap on an open row just closes
                        // it.
                        if (ev.getX() >= contentRight && actionX >= 0f) {
                            for (int i = 0; i < actionsContainer.getChildCount(); i++) {
                                View action = actionsContainer.getChildAt(i);
                                if (action.getVisibility() == VISIBLE && actionX >= action.getLeft() && actionX < action.getRight()) {
                                    action.performClick();
                                    return true;
                                }
                            }
                        }
                        closeSwipe();
                        return true;
                    }
                    // On a closed row the content is hit-tested with its translation undone; a
                    // clickable child wins, otherwise the whole-row tap runnable runs if set.
                    float contentX = ev.getX() - contentView.getTranslationX();
                    float contentY = ev.getY();
                    View clickable = findClickableChild(contentView, contentX, contentY);
                    if (clickable != null) {
                        clickable.setPressed(false);
                        clickable.performClick();
                    } else if (onTapRunnable != null) {
                        onTapRunnable.run();
                    }
                }
                return true;
            // Cancel ends any drag and snaps an open swipe closed without running an action.
            case MotionEvent.ACTION_CANCEL:
                removeCallbacks(longPressRunnable);
                if (isDragging) {
                    listContainer.finishDrag();
                }
                if (isSwiping) {
                    closeSwipe();
                }
                return true;
        }
    }
}

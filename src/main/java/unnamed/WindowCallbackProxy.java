/*
 * Wraps a window's Window.Callback so an AnnotationController can intercept input before the
 * original callback sees it. All callbacks except key and touch dispatch are forwarded unchanged
 * to the delegate. Key events are taken over while the controller is active and focus is not in an
 * EditText: back dismisses the popup or closes the controller, and mapped keys turn pages. Touch
 * routing is fixed at each ACTION_DOWN: while active, events go to the window's
 * superDispatchTouchEvent, otherwise to the delegate, with a delayed task on the activity's UI
 * handler.
 */
package unnamed;

import android.os.Handler;
import android.view.ActionMode;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SearchEvent;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.view.accessibility.AccessibilityEvent;
import android.widget.EditText;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class WindowCallbackProxy implements Window.Callback {
    /**
     * Set from controller.active at each ACTION_DOWN and kept for the rest of that gesture, so a
     * mode change mid-gesture does not switch where events go.
     */
    public boolean useSuperDispatch;
    public final Window.Callback delegate;
    /**
     * When true, touch events return true without being dispatched anywhere; cleared at each
     * ACTION_DOWN and never set to true in this class.
     */
    public boolean consumed;
    public final AnnotationController controller;

    public WindowCallbackProxy(Window.Callback callback, AnnotationController controller) {
        this.delegate = callback;
        this.controller = controller;
    }
    @Override
    public final boolean dispatchGenericMotionEvent(MotionEvent event) {
        return this.delegate.dispatchGenericMotionEvent(event);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        boolean bg = controller.active;
        boolean handled = false;
        // Outside text fields: back closes the open panel or leaves the mode, mapped keys run a command
        if (bg && !(controller.activity.getCurrentFocus() instanceof EditText)) {
            int keyCode = event.getKeyCode();
            // Back is consumed on both down and up but acts only on ACTION_UP, so the delegate
            // never sees half of a back press.
            if (keyCode == KeyEvent.KEYCODE_BACK) {
                if (event.getAction() == KeyEvent.ACTION_UP) {
                    if (controller.popupView != null) {
                        controller.dismissPopup();
                    } else {
                        controller.close();
                    }
                }
                handled = true;
            } else {
                // keyDirection returns 0 for keys with no command; those fall through to the
                // delegate.
                int command = ScoreActivity.keyDirection(keyCode);
                if (command != 0) {
                    // Only the first ACTION_DOWN turns a page; repeats and the up event are still
                    // consumed, so holding a key turns one page.
                    if (event.getAction() == KeyEvent.ACTION_DOWN && event.getRepeatCount() == 0) {
                        controller.turnPage(command);
                    }
                    handled = true;
                }
            }
        }

        if (handled) return true;

        boolean dispatched = this.delegate.dispatchKeyEvent(event);
        return dispatched;
    }

    @Override
    public final boolean dispatchKeyShortcutEvent(KeyEvent event) {
        return this.delegate.dispatchKeyShortcutEvent(event);
    }

    @Override
    public final boolean dispatchPopulateAccessibilityEvent(AccessibilityEvent event) {
        return this.delegate.dispatchPopulateAccessibilityEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent ev) {
        if (ev.getActionMasked() == MotionEvent.ACTION_DOWN) {
            consumed = false;
            useSuperDispatch = controller.active;
            ScoreActivity activity = controller.activity;
            if (!useSuperDispatch) {
                Handler handler = activity.uiHandler;
                TaskRunnable2 delay = controller.hideTask;
                // Any task pending from an earlier gesture is removed before it may be posted
                // again, so at most one is queued.
                handler.removeCallbacks(delay);
                // The down point and time are stored only when a drawable lies under the finger;
                // the task then runs 600 ms later unless the gesture cancels it.
                if (controller.isDrawableAt(ev.getX(), ev.getY())) {
                    controller.railOffsetX = ev.getX();
                    controller.railOffsetY = ev.getY();
                    controller.lastTapTime = ev.getDownTime();
                    activity.uiHandler.postDelayed(delay, 600);
                }
            }
        } else if (!useSuperDispatch) {
            // Any non-move event, or a move beyond the touch slop, cancels the pending task
            if (ev.getActionMasked() != MotionEvent.ACTION_MOVE
                    || Math.hypot(ev.getX() - controller.railOffsetX, ev.getY() - controller.railOffsetY) > UiStyle.density * 6.0F) {
                // With density 2.0 the slop is 12 px: a move from (100,100) to (108,106), distance
                // 10, keeps the task, while (110,108), about 12.8, cancels it.
                controller.activity.uiHandler.removeCallbacks(controller.hideTask);
            }
        }
        if (consumed) return true;
        // superDispatchTouchEvent sends the event to the window's view hierarchy without passing
        // through the delegate.
        return useSuperDispatch ?
                controller.activity.getWindow().superDispatchTouchEvent(ev) :
                this.delegate.dispatchTouchEvent(ev);
    }

    @Override
    public final boolean dispatchTrackballEvent(MotionEvent event) {
        return this.delegate.dispatchTrackballEvent(event);
    }

    @Override
    public final void onActionModeFinished(ActionMode mode) {
        this.delegate.onActionModeFinished(mode);
    }

    @Override
    public final void onActionModeStarted(ActionMode mode) {
        this.delegate.onActionModeStarted(mode);
    }

    @Override
    public final void onAttachedToWindow() {
        this.delegate.onAttachedToWindow();
    }

    @Override
    public final void onContentChanged() {
        this.delegate.onContentChanged();
    }

    @Override
    public final boolean onCreatePanelMenu(int i, Menu menu) {
        return this.delegate.onCreatePanelMenu(i, menu);
    }

    @Override
    public final View onCreatePanelView(int i) {
        return this.delegate.onCreatePanelView(i);
    }

    @Override
    public final void onDetachedFromWindow() {
        this.delegate.onDetachedFromWindow();
    }

    @Override
    public final boolean onMenuItemSelected(int i, MenuItem menuItem) {
        return this.delegate.onMenuItemSelected(i, menuItem);
    }

    @Override
    public final boolean onMenuOpened(int i, Menu menu) {
        return this.delegate.onMenuOpened(i, menu);
    }

    @Override
    public final void onPanelClosed(int i, Menu menu) {
        this.delegate.onPanelClosed(i, menu);
    }

    @Override
    public final boolean onPreparePanel(int i, View view, Menu menu) {
        return this.delegate.onPreparePanel(i, view, menu);
    }

    @Override
    public final boolean onSearchRequested() {
        return this.delegate.onSearchRequested();
    }

    @Override
    public final void onWindowAttributesChanged(WindowManager.LayoutParams layoutParams) {
        this.delegate.onWindowAttributesChanged(layoutParams);
    }

    @Override
    public final void onWindowFocusChanged(boolean z) {
        this.delegate.onWindowFocusChanged(z);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback) {
        return this.delegate.onWindowStartingActionMode(callback);
    }

    @Override
    public final boolean onSearchRequested(SearchEvent event) {
        return this.delegate.onSearchRequested(event);
    }

    @Override
    public final ActionMode onWindowStartingActionMode(ActionMode.Callback callback, int i) {
        return this.delegate.onWindowStartingActionMode(callback, i);
    }
}

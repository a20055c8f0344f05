/*
 * Places a full-size translucent layer over a PianoPanelView and registers it in the panel's
 * dialogs collection. show adds the layer to both, and dismiss removes it from both and then runs
 * onDismiss. When z is true, a click listener is also attached to the layer.
 */
package unnamed;

import android.view.inputmethod.InputMethodManager;
import android.widget.FrameLayout;

public final class PopupOverlay {
    public final PianoPanelView owner;
    public final FrameLayout view;
    public Runnable onDismiss;
    public DelayedAction2 popup;

    public PopupOverlay(PianoPanelView pianoPanelView, boolean z) {
        this.owner = pianoPanelView;
        FrameLayout frameLayout = new FrameLayout(pianoPanelView.activity);
        view = frameLayout;
        frameLayout.setBackgroundColor(0x33000000);
        // Clickable so taps on the dim area are consumed and do not reach views underneath.
        view.setClickable(true);
        if (z) {
            view.setOnClickListener(new ActionClickListener2(this, 3));
        }
    }

    public final void dismiss() {
        PianoPanelView pianoPanelView = owner;
        // If the overlay is not in dialogs, dismiss stops here. A second dismiss without a new
        // show therefore does nothing, and onDismiss does not run again.
        if (!pianoPanelView.dialogs.remove(this)) {
            return;
        }
        InputMethodManager inputMethodManager = (InputMethodManager) pianoPanelView.activity.getSystemService("input_method");
        if (inputMethodManager != null) {
            inputMethodManager.hideSoftInputFromWindow(pianoPanelView.getWindowToken(), 0);
        }
        pianoPanelView.removeView(view);
        Runnable runnable = onDismiss;
        if (runnable != null) {
            runnable.run();
        }
    }

    public final void show() {
        PianoPanelView pianoPanelView = owner;
        pianoPanelView.dialogs.add(this);
        // Width and height of -1 are MATCH_PARENT, so the layer covers the whole panel.
        pianoPanelView.addView(view, new FrameLayout.LayoutParams(-1, -1));
    }
}

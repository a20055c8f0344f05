/*
 * Resets a PageCurlView when its transition animation ends, unless it was cancelled first: it
 * clears the transition type and both bitmaps, runs any pending end action, then redraws.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

public final class AnimEndListener extends AnimatorListenerAdapter {
    public boolean cancelled;
    public final PageCurlView view;

    public AnimEndListener(PageCurlView view) {
        this.view = view;
    }

    @Override public void onAnimationEnd(Animator a) {
        if (cancelled) return;
        view.transitionType = 0;
        view.fromBitmap = view.toBitmap = null;
        Runnable r = view.endAction;
        // Cleared before running, so an end action that installs a new endAction keeps it.
        view.endAction = null;
        if (r != null) r.run();
        view.invalidate();
    }
    @Override public void onAnimationCancel(Animator a) { cancelled = true; }
}

/*
 * Writes each animated value into a view, with the view type chosen by kind, and then asks that
 * view to lay out again or redraw. Callers must pair each kind with a matching animator type:
 * integer values for kind 0, floats for the rest.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.view.View;
import android.view.ViewGroup;

public final class ValueAnimatorUpdater implements ValueAnimator.AnimatorUpdateListener {
    public final int kind;
    public final View target;

    public ValueAnimatorUpdater(int kind, View target) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator a) {
        switch (kind) {
            case 0 -> {
                SwipeActionLayout panel = (SwipeActionLayout) target;
                ViewGroup.LayoutParams lp = panel.getLayoutParams();
                // Kind 0 needs an int animator. Each step sets the layout height and calls
                // requestLayout, which is how a swipe row shrinks to 0.
                lp.height = (Integer) a.getAnimatedValue();
                panel.requestLayout();
            }
            case 1 -> {
                PageScrollView pageScroller = (PageScrollView) target;
                float target = (Float) a.getAnimatedValue();
                // Kind 1 passes the animated float to the scroller as its offset.
                pageScroller.setScrollOffset(target);
            }
            case 2 -> {
                SegmentedControl2 segmentedControl = (SegmentedControl2) target;
                // Kind 2 moves the segmented control's thumb position, and invalidate redraws it
                // at the in-between value.
                segmentedControl.position = (Float) a.getAnimatedValue();
                segmentedControl.invalidate();
            }
            default -> {
                SwitchView switchView = (SwitchView) target;
                // Any other kind sets a switch's fraction, which ActionClickListener2 animates
                // between 0 and 1.
                switchView.fraction = (Float) a.getAnimatedValue();
                switchView.invalidate();
            }
        }
    }
}

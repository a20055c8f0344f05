/*
 * Maps an animator's value onto the page curl's transitionProgress and redraws the view on each
 * frame.
 */
package unnamed;

import android.animation.ValueAnimator;

public final class FloatAnimationListener
        implements ValueAnimator.AnimatorUpdateListener {

    public final PageCurlView view;

    public final float startValue;

    public final float endValue;

    public FloatAnimationListener(PageCurlView view, float startValue, float endValue) {
        this.view = view;
        this.startValue = startValue;

        this.endValue = endValue;
    }

    @Override
    public final void onAnimationUpdate(ValueAnimator animation) {
        // The animated value scales linearly between the bounds; for example, 0.25 with start 1
        // and end 0 gives 0.75.
        view.transitionProgress = (Float) animation.getAnimatedValue() * (endValue - startValue) + startValue;
        view.invalidate();
    }
}

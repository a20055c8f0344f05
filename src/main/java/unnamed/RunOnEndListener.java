/*
 * Runs the stored action from onAnimationEnd, which Android also calls after a cancel. The other
 * callbacks keep the adapter's empty defaults.
 */
package unnamed;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

// 动画结束时执行一个 Runnable——ValueAnimator.addListener 要的 AnimatorListener 的适配。
public final class RunOnEndListener extends AnimatorListenerAdapter {
    public final Runnable endAction;

    public RunOnEndListener(Runnable endAction) {
        super();
        this.endAction = endAction;
    }

    @Override
    public void onAnimationEnd(Animator a) {
        endAction.run();
    }
}

/*
 * Animator listener that moves the page view from one zoom and offset to another. On every frame
 * it interpolates each value linearly by the animator's float value and then redraws.
 */
package unnamed;

import android.animation.ValueAnimator;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class BarAnimationListener implements ValueAnimator.AnimatorUpdateListener {
   public final ScoreActivity activity;
   public final float startZoom;
   public final float endZoom;
   public final float startX;
   public final float endX;
   public final float startY;
   public final float endY;

   public BarAnimationListener(ScoreActivity activity, float startZoom, float endZoom, float startX, float endX, float startY, float endY) {
      this.activity = activity;
      this.startZoom = startZoom;
      this.endZoom = endZoom;
      this.startX = startX;
      this.endX = endX;
      this.startY = startY;
      this.endY = endY;
   }

   @Override
   public final void onAnimationUpdate(ValueAnimator animator) {
      ScoreActivity activity = this.activity;
      // The animated value must be a Float. With zoom going from 1 to 2, a fraction of 0.25 gives
      // (2 - 1) * 0.25 + 1 = 1.25.
      float fraction = ((Float)animator.getAnimatedValue()).floatValue();
      PageCurlView view = activity.pageView;
      float end = this.endZoom;
      float start = this.startZoom;
      view.zoom = (end - start) * fraction + start;
      end = this.endX;
      start = this.startX;
      view.offsetX = (end - start) * fraction + start;
      end = this.endY;
      start = this.startY;
      view.offsetY = (end - start) * fraction + start;
      // Invalidates so the page view draws with the updated zoom and offsets.
      view.invalidate();
   }
}

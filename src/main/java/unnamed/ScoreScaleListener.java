package unnamed;

import android.view.ScaleGestureDetector;
import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

/** Pinch-zoom listener for the score page. */
public final class ScoreScaleListener extends ScaleGestureDetector.SimpleOnScaleGestureListener {

	public final ScoreActivity activity;

	public ScoreScaleListener(ScoreActivity activity) { this.activity = activity; }

	@Override public boolean onScale(ScaleGestureDetector d) {
		// Zoom anchored at the pinch focus point (pageX = focus*(1-factor) + factor*pageX0), so the
		// score grows under the fingers; the zoom is clamped to 0.7..6.
		float cur = activity.pageView.zoom * d.getScaleFactor();
		cur = Math.max(0.7f, Math.min(6f, cur));
		
		// Use the factor actually applied after clamping, so the offset stays consistent: at zoom
		// 6 with a pinch factor of 1.2, realFactor is 1 and the offset does not move.
		float realFactor = cur / activity.pageView.zoom;
		float focusX=d.getFocusX(), focusY=d.getFocusY();
		
		activity.pageView.offsetX = activity.pageView.offsetX * realFactor + focusX * (1 - realFactor);
		activity.pageView.offsetY = activity.pageView.offsetY * realFactor + focusY * (1 - realFactor);
		activity.pageView.zoom = cur;
		
		activity.pageView.invalidate();
		return true;
	}
	@Override public boolean onScaleBegin(ScaleGestureDetector d) {
		// Swipes are blocked even when the pinch is refused below.
		activity.swipeBlocked = true;
		// No pinch zoom while the follow panel or the song panel is showing.
		return (activity.followPanel.getVisibility() != View.VISIBLE) && (activity.songPanel == null);
	}
	@Override public void onScaleEnd(ScaleGestureDetector d) {
		// Below 1.05: snap back to whole-page size with no offset; otherwise keep zoom and offset.
		if (activity.pageView.zoom < 1.05f) activity.setZoom(1f, 0f, 0f, true);
		else activity.setZoom(activity.pageView.zoom, activity.pageView.offsetX , activity.pageView.offsetY, true);
	}

}

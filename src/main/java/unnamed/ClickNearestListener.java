package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;

/**
 * Forwards a tap on a toolbar row's empty space to the row's nearest clickable child, so the
 * buttons get bigger hit targets. Touches that land on a child never reach this listener.
 */
public final class ClickNearestListener implements View.OnTouchListener {
    public final ViewGroup row;

    public ClickNearestListener(View row) {
        this.row = (ViewGroup) row;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        View nearest = nearestChild(event.getX());
        if (nearest == null) return false;
        // The DOWN is taken so that the UP arrives here; the click goes out on the UP.
        if (event.getActionMasked() == MotionEvent.ACTION_UP) nearest.performClick();
        return true;
    }

    /** The visible clickable child whose horizontal span is closest to x, or null. */
    public final View nearestChild(float x) {
        View best = null;
        float bestDistance = Float.MAX_VALUE;
        for (int i = 0; i < row.getChildCount(); i++) {
            View child = row.getChildAt(i);
            if (!child.isClickable() || child.getVisibility() != View.VISIBLE) continue;
            float distance = x < child.getLeft() ? child.getLeft() - x : x > child.getRight() ? x - child.getRight() : 0;
            if (distance < bestDistance) {
                bestDistance = distance;
                best = child;
            }
        }
        return best;
    }
}

/*
 * Turns horizontal drags on a handle into search-scale changes relative to the scale at
 * touch-down. A tap without dragging resets the scale to 1. The handle is highlighted while
 * pressed, and the highlight is cleared on release or cancel.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

public final class SliderTouchListener implements View.OnTouchListener {
    public final ScorePanelView owner;
    public final LinearLayout handle;
    public float downX;
    public float startValue;
    public boolean moved;

    public SliderTouchListener(ScorePanelView owner, LinearLayout handle) {
        this.owner = owner;
        this.handle = handle;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                this.downX = event.getRawX();
                // The scale at touch-down is the base that every move adds its offset to, so small
                // per-event errors do not accumulate.
                this.startValue = ScorePanelView.getSearchScale();
                this.moved = false;
                // Stops a scrolling parent from taking over the gesture once horizontal movement
                // begins.
                this.handle.getParent().requestDisallowInterceptTouchEvent(true);
                this.handle.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(0xFF007AFF, 0.18F), 17.0F));
                return true;
            case MotionEvent.ACTION_MOVE:
                float dx = event.getRawX() - this.downX;
                // Movement must exceed 3 dp before it counts as a drag. Once set, moved stays true
                // until the next touch-down.
                if (Math.abs(dx) > UiStyle.dp(3.0F)) {
                    this.moved = true;
                }
                if (this.moved) {
                    // 250 dp of travel changes the scale by 1.0. For example, at density 2 a 125
                    // px drag to the right adds 125 / 500 = 0.25.
                    float rangePx = 250.0F * UiStyle.density;
                    this.owner.applySearchScale(this.startValue + dx / rangePx);
                }
                return true;
            case MotionEvent.ACTION_UP:
                // A tap without dragging resets the scale.
                if (!this.moved) {
                    this.owner.applySearchScale(1.0F);
                }
            // ACTION_UP falls through to here, so both release and cancel clear the highlight.
            case MotionEvent.ACTION_CANCEL:
                this.handle.setBackground(null);
                return true;
            default:
                return true;
        }
    }
}

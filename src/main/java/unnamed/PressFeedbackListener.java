/*
 * Dims a view while a finger is down and restores its alpha on release or cancel, with the style
 * chosen by mode.
 */
package unnamed;

import android.view.MotionEvent;
import android.view.View;

public final class PressFeedbackListener implements View.OnTouchListener {
    public final int mode;

    public PressFeedbackListener(int mode) {
        this.mode = mode;
    }

    @Override
    public final boolean onTouch(View view, MotionEvent motionEvent) {
        // Action 0 is ACTION_DOWN, 1 is ACTION_UP and 3 is ACTION_CANCEL; moves change nothing.
        // Mode 0 dims to 0.4 and fades back over 150 ms, mode 1 snaps back at once, and any other
        // mode dims to 0.35 and fades back over 180 ms.
        switch (this.mode) {
            case 0:
                if (motionEvent.getAction() == 0) {
                    view.setAlpha(0.4f);
                } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                    view.animate().alpha(1.0f).setDuration(150L).start();
                }
                // Returns false so the event still reaches the view's own click handling.
                return false;
            case 1:
                if (motionEvent.getAction() == 0) {
                    view.setAlpha(0.4f);
                } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                    view.setAlpha(1.0f);
                }
                return false;
            default:
                if (motionEvent.getAction() == 0) {
                    view.setAlpha(0.35f);
                } else if (motionEvent.getAction() == 1 || motionEvent.getAction() == 3) {
                    view.animate().alpha(1.0f).setDuration(180L).start();
                }
                return false;
        }
    }
}

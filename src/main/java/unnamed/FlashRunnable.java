/*
 * Flashes the activity's top and bottom dividers once for a metronome beat. It acts only while the
 * Metronome's generation still equals the token captured when the runnable was built, flashing is
 * on and a callback listener is set.
 */
package unnamed;

import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class FlashRunnable implements Runnable {
    public final Metronome owner;
    public final int token;
    public final boolean highlight;

    /**
     * The third int parameter is not stored.
     */
    public FlashRunnable(Metronome owner, int token, int i, boolean highlight) {
        this.owner = owner;
        this.token = token;
        this.highlight = highlight;
    }

    @Override
    public final void run() {
        Metronome owner = this.owner;
        int token = this.token;
        boolean highlight = this.highlight;
        // A runnable created before generation changed no longer matches its token, so it does
        // nothing.
        if (owner.generation == token && owner.flashOn) {
            ScoreMenuHandler handler = owner.callbackListener;
            if (handler != null) {
                ScoreActivity activity = handler.activity;
                // highlight picks the orange colour; otherwise the dividers flash blue.
                int color = highlight ? 0xffff9500 : 0xff007aff;
                View[] views = {activity.topDivider, activity.bottomDivider};
                for (int i = 0; i < 2; i++) {
                    View view = views[i];
                    // Cancelling first stops the previous fade, so each beat restarts at full
                    // opacity. The view then fades to 0 after a 50 ms delay over 180 ms.
                    view.animate().cancel();
                    view.setBackgroundColor(color);
                    view.setAlpha(1f);
                    view.animate().alpha(0f).setStartDelay(50).setDuration(180).start();
                }
            }
        }
    }
}

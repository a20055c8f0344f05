/*
 * Runnable that moves the controller's beats-per-song value by one step, passing the first label
 * along to adjustBeatsPerSong.
 */
package unnamed;

import android.widget.TextView;

public final class SlotNudgeTask implements Runnable {
    public final int mode;
    public final ScorePanelView controller;
    public final TextView[] labels;
    
    public SlotNudgeTask(final ScorePanelView controller, final TextView[] labels, final int mode) {
        this.mode = mode;
        this.controller = controller;
        this.labels = labels;
    }
    
    @Override
    public final void run() {
        final ScorePanelView controller = this.controller;
        final TextView[] labels = this.labels;
        // Mode 0 decrements and every other mode increments; both pass labels[0], so labels needs
        // at least one element.
        switch (this.mode) {
            case 0: {
                controller.adjustBeatsPerSong(-1, labels[0]);
                return;
            }
            default: {
                controller.adjustBeatsPerSong(1, labels[0]);
                return;
            }
        }
    }
}

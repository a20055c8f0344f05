/*
 * Runs one of three repeating jobs on a target object, with the job chosen by kind: 0 polls for
 * MIDI devices, 1 keeps a clipboard-import hint in step with its state, and any other value drives
 * a PageScrollView fling. Each job schedules itself again by reposting this same Runnable, so a
 * single instance carries the whole loop.
 */
package unnamed;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class DelayedTask implements Runnable {
    public final int kind;
    public final Object target;

    public DelayedTask(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public void run() {
        Object target = this.target;
        switch (this.kind) {
            // Rescans MIDI devices every 3 seconds for as long as this Runnable stays posted on
            // the manager's handler.
            case 0: {
            MidiDeviceManager midiManager = (MidiDeviceManager)target;
            midiManager.scanDevices();
            midiManager.handler.postDelayed(this, 3000L);
            break;
        }
            // Polls every 500 ms while clipboard text is pending and the window has focus. A
            // visible hint is hidden when the target reports busy, and shown when none is visible.
            // Polling stops once there is no pending text or focus is lost.
            case 1: {
            ClipboardImportHint hint = (ClipboardImportHint)target;
            if (hint.pendingText != null && hint.windowFocused) {
                if (hint.shownText != null && hint.isBusy()) {
                    hint.hideHint(false);
                } else if (hint.shownText == null) {
                    hint.showHint();
                }
                if (hint.pendingText != null) {
                    ScoreActivity activity = hint.activity;
                    // Removing existing callbacks first keeps at most one copy of this task
                    // queued.
                    activity.uiHandler.removeCallbacks(this);
                    activity.uiHandler.postDelayed(this, 500L);
                }
            }
            break;
        }
            // Advances the fling one frame at a time until the scroller reports it has finished.
            default: {
            PageScrollView scrollView = (PageScrollView)target;
            if (scrollView.scroller.computeScrollOffset()) {
                scrollView.setScrollOffset(scrollView.scroller.getCurrY());
                scrollView.postOnAnimation(this);
            }
        }
        }
        return;
    }
}

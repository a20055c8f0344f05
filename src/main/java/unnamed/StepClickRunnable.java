/*
 * Changes a metronome's beat count by one step through ScoreUtil.adjustBeatCount, passing the
 * TextView held in slot 0 of the array to the call.
 */
package unnamed;

import android.widget.TextView;

public final class StepClickRunnable implements Runnable {
    public final Metronome player;
    /**
     * Only slot 0 is read, and only when run is called, so it must be set before then.
     */
    public final TextView[] field;
    public final int delta;

    public StepClickRunnable(Metronome owner, TextView[] numView, int step) {
        player = owner;
        field = numView;
        delta = step;
    }

    @Override
    public void run() {
        Metronome p = player;
        TextView[] tv = field;
        // delta 为 0 时减一, 否则加一
        if (delta == 0) ScoreUtil.adjustBeatCount(p, -1, tv[0]);
        else ScoreUtil.adjustBeatCount(p, 1, tv[0]);
    }
}

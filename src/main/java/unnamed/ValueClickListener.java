/*
 * Click handler that adds value to a tempo. Mode 0 sets the Metronome's manual BPM to its current
 * bpm plus value, starting from 90 when no bpm is set. Any other mode passes value to
 * ScoreActivity.adjustTempo.
 */
package unnamed;

import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class ValueClickListener implements View.OnClickListener {
    public final int mode;
    public final Object target;
    public final int value;

    public ValueClickListener(Object target, int value, int mode) {
        this.mode = mode;
        this.target = target;
        this.value = value;
    }

    @Override
    public final void onClick(View view) {
        int mode = this.mode;
        int value = this.value;
        Object target = this.target;
        switch (mode) {
            case 0:
                {
                    Metronome metronome = (Metronome) target;
                    Integer bpm = metronome.bpm;
                    // Example: with no bpm and value -5 the result is 85; bpm 120 and value 10
                    // give 130. No range check happens here.
                    metronome.setManualBpm((bpm == null ? 90 : bpm.intValue()) + value);
                    return;
                }
            default:
                {
                    ScoreActivity activity = (ScoreActivity) target;
                    activity.adjustTempo(value);
                    return;
                }
        }
    }
}

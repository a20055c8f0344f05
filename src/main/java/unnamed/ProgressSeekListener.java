/*
 * Turns user drags on a 0–1000 seek bar into a pen width, then runs the callback; programmatic
 * changes are ignored.
 */
package unnamed;

import android.widget.SeekBar;

public final class ProgressSeekListener
        implements SeekBar.OnSeekBarChangeListener {

    public final Runnable callback;

    public ProgressSeekListener(LabelUpdater callback) {
        this.callback = callback;
    }

    @Override
    public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        if (!fromUser) {
            return;
        } else {
            float w = PenPresets.currentPen.getDisplayWidth();
            float min = w;
            // The width runs from the current display width up to 40 for markers or 20 otherwise;
            // for example, width 4 on a non-marker at progress 500 gives 500*16/1000+4 = 12.
            PenPresets.setWidth(progress * ((PenPresets.currentPen.isMarker() ? 40.0f : 20.0f) - PenPresets.currentPen.getDisplayWidth()) / 1000.0f + min);
            this.callback.run();
        }
    }

    @Override
    public final void onStartTrackingTouch(SeekBar seekBar) {
    }

    @Override
    public final void onStopTrackingTouch(SeekBar seekBar) {
    }
}

/*
 * Handles three metronome buttons, chosen by mode. Mode 0 is tap tempo, mode 1 clears the saved
 * manual BPM for the current key, and any other mode toggles playback. Tap tempo keeps its tap
 * times in the Metronome's shared pendingList, drops taps older than three seconds and turns the
 * average gap into a BPM.
 */
package unnamed;

import android.view.View;

import java.util.ArrayList;

import org.json.JSONObject;

public final class BpmClickListener implements View.OnClickListener {
    public final int mode;
    public final Metronome owner;

    public BpmClickListener(Metronome owner, int mode) {
        this.mode = mode;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (mode) {
            case 0: {
                Metronome m = owner;
                long now = System.currentTimeMillis();
                ArrayList tapTimes = m.pendingList;
                // TapWindowFilter removes taps at least 3000 ms older than now, so after a pause
                // the next taps start a fresh measurement.
                tapTimes.removeIf(new TapWindowFilter(now));
                tapTimes.add(now);
                // Needs at least three taps, which give two gaps. Example: taps at 0, 500 and 1000
                // ms give totalGap 1000 over 2 gaps, so 500 ms each, and 60000 / 500 = 120 BPM.
                if (tapTimes.size() >= 3) {
                    double totalGap = 0;
                    for (int i = 1; i < tapTimes.size(); i++) {
                        totalGap += (Long) tapTimes.get(i) - (Long) tapTimes.get(i - 1);
                    }
                    m.setManualBpm((int) Math.round(60000d / (totalGap / (double) (tapTimes.size() - 1))));
                }
                return;
            }
            case 1: {
                Metronome r = owner;
                JSONObject b = Metronome.loadManualBpm();
                // Removes only this key's entry from the stored JSON, then writes the whole object
                // back under "bpmManual".
                b.remove(r.manualKey);
                UiStyle.prefs.edit().putString("bpmManual", b.toString()).apply();
                r.bpm = null;
                r.bpmSource = "还没设速度";
                // A running metronome is stopped and started again so playback picks up the
                // cleared tempo.
                if (r.running) {
                    r.stop();
                    r.start(true);
                }
                r.fireCallback();
                return;
            }
            default: {
                // Toggling acts only when a tempo is set and the metronome is switched on;
                // otherwise the click does nothing.
                if (owner.bpm != null && owner.metronomeOn) {
                    if (owner.running) {
                        owner.stop();
                    } else {
                        owner.start(false);
                    }
                }
                return;
            }
        }
    }
}

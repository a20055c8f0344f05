/*
 * Steps a shared one-element int holder by a delta and clamps the result to min..max. When the
 * value actually changes, it writes the new number into the EditText and passes it to the
 * callback. The shared guard flag is raised only around setText, so a text-change handler that
 * checks the same flag, such as ClampedIntParser, skips this programmatic update instead of
 * re-parsing it.
 */
package unnamed;

import android.widget.EditText;

import java.util.function.IntConsumer;

public final class ClampedEditTextSync implements IntConsumer {
    public final int min;
    public final int[] value;
    public final int max;
    public final boolean[] guard;
    public final EditText editText;
    public final IntConsumer callback;

    public ClampedEditTextSync(int min, int[] value, int max, boolean[] guard, EditText editText, IntConsumer callback) {
        this.min = min;
        this.value = value;
        this.max = max;
        this.guard = guard;
        this.editText = editText;
        this.callback = callback;
    }

    public final void accept(int delta) {
        // A stored value below min, such as -1 meaning unset, is treated as min before stepping.
        // For example, with min 1, value -1 and delta +1, old becomes 1 and next becomes 2.
        int old = Math.max(min, value[0]);
        int next = Math.min(max, Math.max(min, old + delta));
        if (next != old) {
            value[0] = next;
            guard[0] = true;
            editText.setText("" + value[0]);
            guard[0] = false;
            callback.accept(value[0]);
        }
    }
}

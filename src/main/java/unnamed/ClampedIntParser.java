/*
 * Parses edited text into a shared one-element int holder, clamped to min..max, and reports the
 * result to the callback. The whole handler does nothing while the shared guard flag is set, which
 * is how programmatic setText calls made by ClampedEditTextSync avoid being parsed back.
 */
package unnamed;

import java.util.function.Consumer;
import java.util.function.IntConsumer;

public final class ClampedIntParser implements Consumer<String> {
    public final boolean[] guard;
    public final int[] value;
    public final int max;
    public final int min;
    public final boolean emptyAsUnset;
    public final IntConsumer callback;

    public ClampedIntParser(boolean[] guard, int[] value, int max, int min, boolean emptyAsUnset, IntConsumer callback) {
        this.guard = guard;
        this.value = value;
        this.max = max;
        this.min = min;
        this.emptyAsUnset = emptyAsUnset;
        this.callback = callback;
    }

    public final void accept(String text) {
        if (!guard[0]) {
            // Every non-digit is dropped, so "-5" parses as 5 and "1a2" as 12.
            String digits = text.replaceAll("[^0-9]", "");
            if (!digits.isEmpty()) {
                try {
                    value[0] = Math.min(max, Math.max(min, Integer.parseInt(digits)));
                } catch (NumberFormatException e) {
                    // Text made only of digits fails to parse only when it exceeds the int range,
                    // so an oversized number saturates to max.
                    value[0] = max;
                }
            } else {
                // Empty input becomes -1 when unset is allowed, otherwise min. The callback still
                // fires in both cases.
                value[0] = emptyAsUnset ? -1 : min;
            }
            callback.accept(value[0]);
        }
    }
}

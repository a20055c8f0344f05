/*
 * Writes an int into one Marker field, chosen by target: 0 sets startBar, 1 sets endBar, and any
 * other value sets lineNo.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class FieldIntSetter implements IntConsumer {
    public final int target;
    public final Marker owner;

    public FieldIntSetter(int target, Marker owner) {
        this.target = target;
        this.owner = owner;
    }

    @Override
    public final void accept(int value) {
        switch (target) {
            case 0:
                owner.startBar = value;
                break;
            case 1:
                owner.endBar = value;
                break;
            default:
                // Shifts a 1-based value to 0-based, so 5 becomes 4 and 0 becomes -1; any negative
                // value is stored as -1.
                owner.lineNo = (value >= 0) ? value - 1 : -1;
                break;
        }
    }
}

/*
 * Redraws the owning switch view and sets a label to the current pen width from PenPresets. Modes
 * 0 and 1 do the same thing, and every other mode puts a fixed prefix before the width.
 */
package unnamed;

import android.view.View;
import android.widget.TextView;

public final class LabelUpdater implements Runnable {
    public final int mode;
    public final SwitchView2 owner;
    public final TextView label;
    public LabelUpdater(SwitchView2 owner, TextView label, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.label = label;
    }
    @Override
    public final void run() {
        int m = this.mode;
        TextView label = this.label;
        View owner = this.owner;
        switch (m) {
        case 0:
            owner.invalidate();
            label.setText(PenPresets.formatWidth());
            return;
        case 1:
            owner.invalidate();
            label.setText(PenPresets.formatWidth());
            return;
        // Reached for any mode other than 0 or 1.
        default:
            owner.invalidate();
            label.setText("粗细 " + PenPresets.formatWidth());
            return;
        }
    }
}

/*
 * Button handler for BpmInputDialog. Actions 0 and 1 both dismiss with null. Any other action
 * dismisses with the parsed BPM, but only when isValidBpm accepts the input; otherwise the dialog
 * stays open.
 */
package unnamed;

import android.view.View;

public final class IndexClickListener implements View.OnClickListener {
    public final int action;
    public final BpmInputDialog owner;

    public IndexClickListener(BpmInputDialog owner, int action) {
        this.action = action;
        this.owner = owner;
    }

    @Override
    public final void onClick(View view) {
        switch (action) {
            case 0: {
                owner.dismiss(null);
                return;
            }
            case 1: {
                owner.dismiss(null);
                return;
            }
            default: {
                if (owner.isValidBpm()) {
                    owner.dismiss(owner.parseBpm());
                }
                return;
            }
        }
    }
}

/*
 * Routes a long press on the version view to the owner's listener as the "versions" command.
 */
package unnamed;

import android.view.View;

public final class VersionLongClickListener implements View.OnLongClickListener {
    public final ToolbarView owner;

    public VersionLongClickListener(ToolbarView owner) {
        this.owner = owner;
    }

    @Override
    public final boolean onLongClick(View view) {
        owner.listener.handleCommand("versions");
        // Returning true marks the long press as consumed, so no ordinary click follows it.
        return true;
    }
}

/*
 * Turns a toolbar click into a text command on the navigator's listener. The action value fixed at
 * construction picks the command, so one class serves two buttons.
 */
package unnamed;

import android.view.View;

public final class NavClickListener implements View.OnClickListener {

    public final int action;
    public final ToolbarView navigator;

    public NavClickListener(ToolbarView navigator, int action) {
        this.action = action;
        this.navigator = navigator;
    }

    @Override
    public final void onClick(View v) {
        switch (action) {
            case 0: {
                navigator.listener.handleCommand("versions");
                break;
            }
            // Any action other than 0, not only 1, sends "list".
            default: {
                navigator.listener.handleCommand("list");
                break;
            }
        }
    }

}

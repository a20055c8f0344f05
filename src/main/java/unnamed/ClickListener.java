/*
 * Handles taps on the clipboard import hint: kind 0 imports the pending clipboard text and posts
 * an EventTask of kind 14 with the import's result after 300 ms, while every other kind only hides
 * the hint.
 */
package unnamed;

import android.view.View;

public final class ClickListener
        implements View.OnClickListener {

    public final int kind;
    public final ClipboardImportHint owner;

    public ClickListener(ClipboardImportHint owner, int kind) {
        this.kind = kind;
        this.owner = owner;
    }


    @Override
    public final void onClick(View view) {
        ClipboardImportHint that = this.owner;
        switch (this.kind) {
            case 0:
                // A null pendingStamp means no clip text was captured, so the tap only dismisses
                // the hint.
                String text = that.pendingStamp;
                if (text == null) {
                    that.hideHint(true);
                    return;
                } else {
                    that.hideHint(true);
                    String n = that.importFromClipboard(text);
                    that.activity.uiHandler.postDelayed(new EventTask(that, n, 14), 300L);
                    return;
                }
            default:
                that.hideHint(true);
                return;
        }
    }
}

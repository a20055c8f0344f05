/*
 * Once the alert dialog is shown, its positive button gets an ActionClickListener2 built from the
 * activity with mode 2. That listener replaces the dialog's own handling of that press.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;

public final class DialogShowListener2 implements DialogInterface.OnShowListener {

    public final AlertDialog dialog;
    public final Activity activity;

    public DialogShowListener2(AlertDialog dialog, Activity activity) {
        this.dialog = dialog;
        this.activity = activity;
    }

    @Override
    public final void onShow(DialogInterface dialog) {
        // getButton returns the button only after the dialog has been shown, which is why the
        // listener is attached here in onShow rather than at construction.
        this.dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActionClickListener2(activity, 2));
    }

}

/*
 * Wires the activation dialog's neutral and positive buttons once it is shown.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;

/** 激活对话框显示后，给中间按钮和确认按钮接上点击处理 */
public final class DialogShowListener implements DialogInterface.OnShowListener {
    public final AlertDialog dialog;
    public final EditText input;
    public final ActivationView owner;

    public DialogShowListener(AlertDialog dialog, EditText input, ActivationView owner) {
        this.dialog = dialog; this.input = input; this.owner = owner;
    }

    @Override
    public final void onShow(DialogInterface dd) {
        // getButton returns the buttons only after the dialog is shown. Setting a listener
        // directly on a button replaces its automatic dismiss, so a failed code keeps the dialog
        // open.
        dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setOnClickListener(new ClickHandler(owner, input, 5));

        dialog.getButton(AlertDialog.BUTTON_POSITIVE).setOnClickListener(new ActivationClickListener(dialog, input, owner));
    }
}

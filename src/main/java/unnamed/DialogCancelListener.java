package unnamed;

import android.content.DialogInterface;

/**
 * Cancel of the song panel's menus (0 the import menu, 1 a library row's long-press menu):
 * immersive mode comes back, as after any of their buttons.
 */
public final class DialogCancelListener implements DialogInterface.OnCancelListener {
    public final ScorePanelView panel;
    public final int id;

    public DialogCancelListener(ScorePanelView panel, int id) {
        this.panel = panel;
        this.id = id;
    }

    @Override
    public final void onCancel(DialogInterface dialog) {
        panel.activity.hideSystemUi();
    }
}

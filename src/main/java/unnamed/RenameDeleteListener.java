/*
 * Reacts to a choice in a library item's options dialog. System UI is hidden first on every click.
 * When the item is not editable, the choice index is ignored and the hit is hidden. Otherwise
 * index 0 opens a rename dialog and any other index opens a delete confirmation, each passing the
 * item on to further dialog listeners.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.FrameLayout;

/** Handles the rename / delete choice for a library item, or hides it when not editable. */
public final class RenameDeleteListener implements DialogInterface.OnClickListener {
    public final ScorePanelView view;
    /**
     * Fixed at construction; when false, every choice hides the item instead of renaming or
     * deleting it.
     */
    public final boolean editable;
    public final PageInfo item;

    public RenameDeleteListener(ScorePanelView view, boolean editable, PageInfo item) {
        this.view = view;
        this.editable = editable;
        this.item = item;
    }

    @Override
    public final void onClick(DialogInterface di, int i) {
        view.activity.hideSystemUi();
        if (!editable) {
            view.hideHit(item);
        } else if (i == 0) {
            // The single-line field starts with the current title and the cursor at its end; the
            // positive button's DialogClickListener gets this same EditText, so it reads whatever
            // text is there when tapped.
            EditText edit = new EditText(view.getContext());
            edit.setSingleLine();
            edit.setText(item.title);
            edit.setSelection(item.title.length());
            FrameLayout wrap = new FrameLayout(view.getContext());
            // Pads the field 20dp on each side and 8dp on top, with no bottom padding.
            wrap.setPadding(UiStyle.dp(20.0f), UiStyle.dp(8.0f), UiStyle.dp(20.0f), 0);
            wrap.addView(edit);
            new AlertDialog.Builder(view.getContext())
                    .setTitle("改名")
                    .setView(wrap)
                    .setNegativeButton("取消", new DialogClickListener2(view, 5))
                    .setPositiveButton("好", new DialogClickListener(view, edit, item, 3))
                    .show();
        } else {
            // Deletion happens only in DialogClickListener3 with code 1; cancelling goes to
            // DialogClickListener2 with code 6.
            new AlertDialog.Builder(view.getContext())
                    .setMessage("从谱库删除「" + item.title + "」？\n已经排进歌单的不受影响。")
                    .setNegativeButton("取消", new DialogClickListener2(view, 6))
                    .setPositiveButton("删除", new DialogClickListener3(view, item, 1))
                    .show();
        }
    }
}

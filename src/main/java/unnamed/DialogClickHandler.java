/*
 * Click listener with two constructors, each fixing its kind and how the untyped payload and extra
 * fields are cast when clicked. The kind 0 form stores a song key and closes a dialog. The kind 1
 * form applies a version through a preview panel.
 */
package unnamed;

import android.app.AlertDialog;
import android.view.View;

public final class DialogClickHandler implements View.OnClickListener {
   public final int kind;
   public final Object payload;
   public final ScorePanelView controller;
   public final String text;
   public final Object extra;

   public DialogClickHandler(PageInfo page, ScorePanelView controller, VersionPreviewPanel panel, String text) {
      this.kind = 1;
      this.payload = panel;
      this.controller = controller;
      this.text = text;
      this.extra = page;
   }

   /**
    * The dialogs array is read only at click time, so element 0 must hold a dialog by then; it can
    * be filled after this handler is built.
    */
   public DialogClickHandler(ScorePanelView controller, SongEntry entry, String text, AlertDialog[] dialogs) {
      this.kind = 0;
      this.controller = controller;
      this.payload = entry;
      this.text = text;
      this.extra = dialogs;
   }

   @Override
   public final void onClick(View view) {
      int kind = this.kind;
      String text = this.text;
      ScorePanelView controller = this.controller;
      Object extra = this.extra;
      Object payload = this.payload;
      switch(kind) {
      case 0:
         SongEntry entry = (SongEntry)payload;
         AlertDialog[] dialogs = (AlertDialog[])extra;
         // The key is written before the dialog is dismissed and the song refreshed, so the
         // refresh sees the new key.
         controller.session.setSongKey(entry.id, text);
         dialogs[0].dismiss();
         controller.activity.refreshSong();
         break;
      default:
         // Kind 1 passes the text and the stored page to the panel and shows the result as a
         // toast.
         controller.showToast(((VersionPreviewPanel)payload).applyVersion(text, (PageInfo)extra));
      }

   }
}

/*
 * Runnable with three jobs chosen by kind. Kind 0 applies a dialog choice to a marker, setting or
 * clearing its program bytes. Kind 1 stores a loaded thumbnail in the library cache and hands it
 * to a callback. Any other kind opens a temporary song preview through the session and then either
 * saves the state and refreshes, or resets the preview on error.
 */
package unnamed;

import android.graphics.Bitmap;

import org.json.JSONObject;

public final class PreviewLoadTask implements Runnable {
   public final int kind;
   public final Object owner;
   public final Object value;
   public final Object target;
   public final Object context;

   /**
    * The four-argument form always sets kind 0. The five-argument form takes kind explicitly and
    * must pass 1 or higher for the other jobs.
    */
   public PreviewLoadTask(int[] choice, Marker marker, DeviceConfig config, int[] slot) {
      this.kind = 0;
      this.owner = choice;
      this.target = marker;
      this.context = config;
      this.value = slot;
   }

   public PreviewLoadTask(Object owner, Object value, Object target, Object context, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.value = value;
      this.target = target;
      this.context = context;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         int[] choice = (int[])this.owner;
         Marker marker = (Marker)this.target;
         DeviceConfig config = (DeviceConfig)this.context;
         int[] slot = (int[])this.value;
         // Result 1 builds program bytes. Result 2 clears only the color code. Any other result
         // also clears the note and raises a negative line number to 0.
         int result = choice[0];
         if(result == 1) {
            // The program index is (slot[2] - 1) * 8 + slot[3] - 1. For example, slot[2] = 3 and
            // slot[3] = 5 give 2 * 8 + 4 = 20.
            marker.colorCode = MidiUtil.toHex(PianoPairManager.buildProgramBytes(config.ctlChannel, slot[0], slot[1], (slot[2] - 1) * 8 + slot[3] - 1));
            if(marker.title.trim().isEmpty()) {
               // Only a blank title is replaced. The new title is the first word of the category
               // name plus the two slot numbers, such as P3-5.
               marker.title = PianoPairManager.CATEGORY_NAMES[slot[1]].split(" ")[0] + " P" + slot[2] + "-" + slot[3];
            }
         } else if(result == 2) {
            marker.colorCode = "";
         } else {
            marker.colorCode = "";
            marker.note = "";
            if(marker.lineNo < 0) {
               marker.lineNo = 0;
            }
         }
         break;
      case 1:
         PdfLibrary library = (PdfLibrary)this.owner;
         Bitmap bitmap = (Bitmap)this.value;
         String key = (String)this.target;
         BitmapCallback callback = (BitmapCallback)this.context;
         // A null bitmap is not cached but is still passed to the callback, which must handle
         // null.
         if(bitmap != null) {
            library.thumbCache.put(key, bitmap);
         }

         callback.onBitmapLoaded(bitmap);
         break;
      default:
         VersionPreviewPanel preview = (VersionPreviewPanel)this.owner;
         String song = (String)this.value;
         PageInfo hits = (PageInfo)this.target;
         ScorePanelView panel = (ScorePanelView)this.context;
         ScoreSession session = preview.setlistStore;
         preview.songName = song;
         preview.preview = hits;
         // Clearing the temp id and the static selections before opening means a failed open
         // leaves no stale selection behind.
         preview.tempId = null;
         ScorePanelView.selectedTitle = null;
         ScorePanelView.pendingSelection = null;
         // busy is reset in finally, so an exception from openTemp cannot leave the preview stuck
         // busy; the exception still propagates out of run.
         preview.busy = true;
         String error;
         try {
            error = session.openTemp(hits);
         } finally {
            preview.busy = false;
         }

         SongEntry last;
         // An empty error string counts as success, but the preview is kept only if the session
         // also has a temp song.
         if(error.isEmpty() && (last = session.tempSong) != null) {
            preview.tempId = last.id;
            try {
               UiStyle.prefs.edit()
                       .putString("verPreview",
                       new JSONObject().put("song", preview.songName).put("temp", preview.tempId).put("hit", preview.preview.toJson()).toString())
                       .apply();
            } catch (Throwable e) {
               // saving the preview state is best effort
            }

            preview.refreshPreview();
         } else {
            // On failure, or when there is no temp song, the song name and hit are dropped so no
            // preview remains.
            preview.songName = null;
            preview.preview = null;
         }

         // The error text is toasted after the preview has already been reset.
         if(!error.isEmpty()) {
            panel.showToast(error);
         }
      }
   }
}

/*
 * Runnable with two jobs chosen by constructor. Kind 0 rebuilds the PDF library index after an
 * import and toasts the imported and skipped counts, choosing where to show the message by the
 * menu handler's mode. Kind 1 waits for the layout models, recognizes a PDF's pages and posts the
 * layout to the bar cache's main handler. It checks the cache's loadToken at each step, so a newer
 * load makes this one give up.
 */
package unnamed;

import android.util.Log;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;

public final class ImportTask implements Runnable {
   public final int kind;
   public final Object owner;
   public final int first;
   public final Object subject;
   public final int second;
   public final String text;

   public ImportTask(PdfLibrary library, ImportContext context, int imported, int skipped, String text) {
      this.kind = 0;
      this.owner = library;
      this.subject = context;
      this.first = imported;
      this.second = skipped;
      this.text = text;
   }

   public ImportTask(BarCache cache, int token, File file, int option, String text) {
      this.kind = 1;
      this.owner = cache;
      this.first = token;
      this.subject = file;
      this.second = option;
      this.text = text;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         PdfLibrary library = (PdfLibrary)this.owner;
         ImportContext context = (ImportContext)this.subject;
         library.rebuildIndex();
         // The context is cast to ScoreMenuHandler, so any other ImportContext implementation
         // fails here with ClassCastException.
         ScoreMenuHandler handler = (ScoreMenuHandler)context;
         int mode = handler.mode;
         int imported = this.first;
         int skipped = this.second;
         ScoreActivity activity = handler.activity;
         String message;
         String prefix;
         switch(mode) {
         case 5:
            message = "没导入成功";
            // Example: 3 imported and 2 skipped gives 导入了 3 份谱（2 份不是谱，没导入）. With nothing imported,
            // only the failure text is shown.
            if(imported > 0) {
               prefix = "导入了 ";
               StringBuilder builder = new StringBuilder(prefix);
               message = "（" + skipped + " 份不是谱，没导入）";
               message = builder.append(imported).append(" 份谱").append(skipped > 0?message:"").toString();
            }

            // Mode 5 shows the toast on the song panel when that panel exists and falls back to
            // the activity otherwise.
            ScorePanelView panel = activity.songPanel;
            if(panel != null) {
               panel.showToast(message);
            } else {
               activity.showToast(message);
            }
            break;
         // Other modes always toast on the activity, with a longer success text.
         default:
            message = "没导入成功";
            if(imported > 0) {
               prefix = "导入了 ";
               StringBuilder builder = new StringBuilder(prefix);
               message = "（" + skipped + " 份不是谱，没导入）";
               message = builder.append(imported).append(" 份谱，在「全部谱子」里").append(skipped > 0?message:"").toString();
            }

            activity.showToast(message);
         }

         return;
      default:
         BarCache cache = (BarCache)this.owner;
         int token = this.first;
         File file = (File)this.subject;
         int option = this.second;
         String label = this.text;

         PageLayout layout;
         try {
            // wait up to ten seconds for the models while this load is still the current one
            for(int i = 0; i < 100 && (LayoutAnalyzer.rectModel1 == null || LayoutAnalyzer.vertModel1 == null || LayoutAnalyzer.refineModel == null) && token == cache.loadToken; ++i) {
               Thread.sleep(100L);
            }

            // A null layout marks a load that was superseded; PatchSelectTask receives it together
            // with the token.
            if(token == cache.loadToken) {
               layout = ScoreUtil.recognizePdfPages(new NamedValue(cache, file, token), option, new LiveSetImporter(cache, token));
            } else {
               layout = null;
            }
         } catch (Throwable e) {
            Log.w("YSBAR", "scan " + e);
            // A failed scan still yields an empty PageLayout for the current load, so the receiver
            // gets a result instead of null.
            if(token == cache.loadToken) {
               layout = new PageLayout();
            } else {
               layout = null;
            }
         }

         // The post happens on every path, so the handler side decides what to do with a null or
         // empty layout.
         cache.mainHandler.post(new PatchSelectTask(cache, token, layout, label, 4));
      }
   }
}

/*
 * Applies a folder scan's result to a PdfLibrary, but only while its token still equals the
 * library's loadToken, so stale scans are dropped. A failure sets a message asking the user to
 * pick the folder again. A success stores the folder name and file list and saves the index.
 * Either way the index is rebuilt.
 */
package unnamed;

import java.util.ArrayList;

public final class FolderOpenTask implements Runnable {
   public final PdfLibrary library;
   public final int token;
   public final boolean failed;
   public final String name;
   public final ArrayList files;

   public FolderOpenTask(PdfLibrary library, int token, boolean failed, String name, ArrayList files) {
      this.library = library;
      this.token = token;
      this.failed = failed;
      this.name = name;
      this.files = files;
   }

   @Override
   public final void run() {
      PdfLibrary library = this.library;
      if(this.token == library.loadToken) {
         library.loading = false;
         if(this.failed) {
            library.treeSummary = "之前选的文件夹打不开了，点「换文件夹」重新选一次（App 自己谱库里的谱不受影响）";
         } else {
            library.treeSummary = "";
            library.treeName = this.name;
            library.cachedExtFiles = this.files;
            library.saveIndex();
         }

         library.rebuildIndex();
      }

   }
}

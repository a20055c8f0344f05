/*
 * Runs a follow-up step chosen by kind. Kind 0 finishes a PDF export by showing an error or
 * offering the file through a share chooser. Kind 1 hides a swipe layout's actions when success is
 * false. Kind 2 records a license check result, runs a copy of ShopLicense's pending runnables and
 * then an optional completion.
 */
package unnamed;

import android.content.ClipData;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;

public final class UiPostTask implements Runnable {
   public final int kind;
   public final Object target;
   public final boolean success;

   public UiPostTask(Object target, boolean success, int kind) {
      this.kind = kind;
      this.target = target;
      this.success = success;
   }

   /**
    * This form always sets kind 2, with the runnable as target.
    */
   public UiPostTask(boolean success, Runnable target) {
      this.kind = 2;
      this.success = success;
      this.target = target;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         ConfigImportTask task = (ConfigImportTask)this.target;
         ScoreUtil.ready = false;
         ScoreActivity activity = (ScoreActivity)task.owner;
         File file = (File)task.argument;
         if(!this.success) {
            activity.showToast("导出失败");
         } else {
            // The URI carries only the file's name under this authority.
            Uri uri = (new Uri.Builder()).scheme("content").authority("yueshou.share.example").appendPath(file.getName()).build();
            Intent intent = new Intent("android.intent.action.SEND");
            intent.setType("application/pdf");
            intent.putExtra("android.intent.extra.STREAM", uri);
            intent.setClipData(ClipData.newRawUri(file.getName(), uri));
            // Flag 1 is FLAG_GRANT_READ_URI_PERMISSION, which lets the receiving app read the
            // shared URI.
            intent.addFlags(1);

            try {
               activity.startActivity(Intent.createChooser(intent, "分享"));
            } catch (Throwable e) {
               activity.showToast("这台设备没有能接收的应用");
            }
         }
         break;
      case 1:
         SwipeActionLayout layout = (SwipeActionLayout)this.target;
         if(!this.success) {
            layout.actionsContainer.setVisibility(View.INVISIBLE);
         }
         break;
      default:
         Runnable done = (Runnable)this.target;
         ShopLicense.ready = false;
         ShopLicense.warned = !this.success;
         if(this.success) {
            ShopLicense.trialEnd = System.currentTimeMillis();
         }

         // Iterating over a copy lets pending runnables change the list without a
         // ConcurrentModificationException here; the list itself is not cleared.
         Iterator iterator = (new ArrayList(ShopLicense.pending)).iterator();

         while(iterator.hasNext()) {
            ((Runnable)iterator.next()).run();
         }

         // done may be null, and when present it runs after every pending runnable.
         if(done != null) {
            done.run();
         }
      }

   }
}

/*
 * Runnable that carries one of three jobs. The constructor used decides the job, and each job's
 * arguments go into shared generic fields that run casts back. Kind 0 exports a source file's
 * pages to an output PDF and posts the outcome to the activity's uiHandler. Kind 1 opens a choice
 * sheet on a piano panel. Kind 2 toggles a style's volume between muted and a remembered value.
 */
package unnamed;

import android.util.Log;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.HashMap;

public final class BackgroundTask implements Runnable {
   /**
    * Selects the branch in run: 0 from the export constructor, 1 from the choice-sheet constructor
    * and 2 from the volume constructor; run treats any other value as the volume job.
    */
   public final int kind;
   public final Object source;
   public final int number;
   public final Serializable payload;
   public final Object items;
   public final Object extra;
   public final Object callback;

   public BackgroundTask(int count, File source, ArrayList pages, File output, ScoreActivity activity, ConfigImportTask callback) {
      this.kind = 0;
      this.number = count;
      this.source = source;
      this.items = pages;
      this.payload = output;
      this.extra = activity;
      this.callback = callback;
   }

   public BackgroundTask(PianoPanelView panel, String[] names, int selected, int[] values, int[] targets, KeyboardPanel keyboard) {
      this.kind = 1;
      this.source = panel;
      this.payload = names;
      this.number = selected;
      this.items = values;
      this.extra = targets;
      this.callback = keyboard;
   }

   public BackgroundTask(PianoPanelView panel, String key, VolumeSlider slider, int style, PartCount part, Runnable after) {
      this.kind = 2;
      this.source = panel;
      this.payload = key;
      this.items = slider;
      this.number = style;
      this.extra = part;
      this.callback = after;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         File source = (File)this.source;
         int count = this.number;
         ArrayList pages = (ArrayList)this.items;
         File output = (File)this.payload;
         ScoreActivity activity = (ScoreActivity)this.extra;
         ConfigImportTask done = (ConfigImportTask)this.callback;
         boolean exported = false;
         // When no pages are counted the export is skipped, but a false result is still posted, so
         // the callback runs in every case.
         if(count > 0) {
            try {
               if(ScoreUtil.exportPdf(source, pages, output)) {
                  exported = true;
               }
            } catch (Throwable e) {
               Log.i("YSANN", "export " + e);
            }
         }

         // UiPostTask kind 0 receives the result and either shows an error or starts the share
         // chooser.
         activity.uiHandler.post(new UiPostTask(done, exported, 0));
         break;
      case 1:
         PianoPanelView panel = (PianoPanelView)this.source;
         String[] names = (String[])this.payload;
         int[] values = (int[])this.items;
         int[] targets = (int[])this.extra;
         KeyboardPanel keyboard = (KeyboardPanel)this.callback;
         // The picked index is handled by an IndexConsumer2 built over the value and target arrays
         // and the keyboard.
         panel.showChoiceSheet("库", names, this.number, new IndexConsumer2(values, targets, keyboard, 2));
         break;
      default:
         PianoPanelView owner = (PianoPanelView)this.source;
         String key = (String)this.payload;
         VolumeSlider slider = (VolumeSlider)this.items;
         int style = this.number;
         PartCount part = (PartCount)this.extra;
         Runnable after = (Runnable)this.callback;
         HashMap cache = owner.stateCache;
         // restores a remembered volume, or remembers the current one and mutes
         Integer saved = (Integer)cache.remove(key);
         int current = slider.value;
         PianoPairManager controller = owner.controller;
         // Example: on the first toggle with the slider at 80, 80 is stored under the key and the
         // volume is set to 0. The next toggle removes 80 and restores it, so the cache holds the
         // key only while the style is muted.
         if(saved != null) {
            String name = part.id;
            controller.setStyleVolume(style, saved, name);
            slider.value = saved;
         } else {
            cache.put(key, Integer.valueOf(current));
            controller.setStyleVolume(style, 0, part.id);
            slider.value = 0;
         }

         // Redraws the slider with its new value before the follow-up runnable runs.
         slider.invalidate();
         after.run();
      }
   }
}

/*
 * Moves the stored standby bar down by one for kind 0 or up by one for any other kind, clamped to
 * 1..999. It saves the value as followStandbyBar and shows it in the first label.
 */
package unnamed;

import android.widget.TextView;

public final class FollowBarUpdater implements Runnable {
   public final int kind;
   public final TextView[] labels;

   public FollowBarUpdater(TextView[] labels, int kind) {
      this.kind = kind;
      this.labels = labels;
   }

   @Override
   public final void run() {
      int value = this.kind;
      TextView[] labels = this.labels;
      String text;
      switch(value) {
      case 0:
         // Example: a stored 1 gives max(1, 0) = 1, so the bar never drops below 1. The label text
         // calls getStandbyBarCount again after the save.
         value = Math.max(1, ScoreUtil.getStandbyBarCount() - 1);
         ScoreUtil.saveIntPref(value, "followStandbyBar");
         text = "从第 " + ScoreUtil.getStandbyBarCount() + " 小节开始";
         labels[0].setText(text);
         break;
      default:
         value = Math.min(999, ScoreUtil.getStandbyBarCount() + 1);
         ScoreUtil.saveIntPref(value, "followStandbyBar");
         text = "从第 " + ScoreUtil.getStandbyBarCount() + " 小节开始";
         labels[0].setText(text);
      }

   }
}

/*
 * Saves the value at the segmented control's selected index into an int preference chosen by kind:
 * 0 for followTurnEarly2, 1 for followLeadBeats3, and any other kind for viewMode.
 */
package unnamed;

public final class FollowLogTask implements Runnable {
   public final int kind;
   public final int[] values;
   public final SegmentedControl2 control;

   public FollowLogTask(int[] values, SegmentedControl2 control, int kind) {
      this.kind = kind;
      this.values = values;
      this.control = control;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      int[] values = this.values;
      SegmentedControl2 control = this.control;
      switch(kind) {
      case 0:
         // The selected index must fall within values, or the lookup throws
         // ArrayIndexOutOfBoundsException.
         int selected = control.selected;
         ScoreUtil.saveIntPref(values[selected], "followTurnEarly2");
         break;
      case 1:
         ScoreUtil.saveIntPref(values[control.selected], "followLeadBeats3");
         break;
      default:
         ScoreUtil.saveIntPref(values[control.selected], "viewMode");
      }

   }
}

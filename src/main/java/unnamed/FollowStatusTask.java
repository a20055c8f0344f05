/*
 * Persists a segmented control's selection and then refreshes the score panel. Kind 0 stores
 * whether the first segment is selected as followPickMeasure3; any other kind stores the index
 * itself as followStandbyStart.
 */
package unnamed;

public final class FollowStatusTask implements Runnable {
   public final int kind;
   public final SegmentedControl2 control;
   public final ScorePanelView panel;

   public FollowStatusTask(SegmentedControl2 control, ScorePanelView panel, int kind) {
      this.kind = kind;
      this.control = control;
      this.panel = panel;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         int selected = this.control.selected;
         ScoreUtil.saveBoolPref("followPickMeasure3", selected == 0);
         this.panel.refresh();
         break;
      default:
         ScoreUtil.saveIntPref(this.control.selected, "followStandbyStart");
         this.panel.refresh();
      }

   }
}

/*
 * Long-press handler that passes five times its index to the activity's adjustTempo, so index -1
 * gives -5. It returns true to consume the press.
 */
package unnamed;

import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class ScoreLongClickListener implements View.OnLongClickListener {
   public final ScoreActivity activity;
   public final int index;

   public ScoreLongClickListener(ScoreActivity activity, int index) {
      this.activity = activity;
      this.index = index;
   }

   @Override
   public final boolean onLongClick(View view) {
      ScoreActivity activity = this.activity;
      int step = this.index * 5;
      activity.adjustTempo(step);
      return true;
   }
}

/*
 * Click listener whose fixed kind picks one of two actions on a page item for the score panel.
 */
package unnamed;

import android.view.View;

public final class ClickAction implements View.OnClickListener {
   public final int kind;
   public final ScorePanelView controller;
   public final PageInfo item;

   public ClickAction(ScorePanelView controller, PageInfo item, int kind) {
      this.kind = kind;
      this.controller = controller;
      this.item = item;
   }

   @Override
   public final void onClick(View view) {
      int kind = this.kind;
      PageInfo item = this.item;
      ScorePanelView controller = this.controller;
      // Kind 0 only chooses the item as the hit. Any other kind first saves the search history,
      // then adds the item through the session and shows the value that call returns as a toast.
      switch(kind) {
      case 0:
         controller.chooseHit(item);
         break;
      default:
         controller.saveSearchHistory();
         controller.showToast(controller.session.addToList(item));
      }

   }
}

/*
 * Runs a controller action for the piano panel and then hides the first keyboard panel. Kind 0
 * clears the session; any other kind saves settings.
 */
package unnamed;

public final class LibraryTask implements Runnable {
   public final int kind;
   public final KeyboardPanel[] keyboards;
   public final PianoPanelView owner;

   public LibraryTask(PianoPanelView owner, KeyboardPanel[] keyboards, int kind) {
      this.kind = kind;
      this.owner = owner;
      this.keyboards = keyboards;
   }

   @Override
   public final void run() {
      switch(this.kind) {
      case 0:
         this.owner.controller.clearSession();
         // Hiding comes after the controller call, so the panel stays open if that call throws.
         this.keyboards[0].hide();
         break;
      default:
         this.owner.controller.saveSettings();
         this.keyboards[0].hide();
      }

   }
}

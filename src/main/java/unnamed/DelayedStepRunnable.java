/*
 * Runnable that sets the host panel's level, refreshes the NoteKeypadView and reschedules its
 * deleteAnim: kind 0 uses amount directly with a 250 ms delay, while other kinds step from the
 * current group's transpose with a 3000 ms delay.
 */
package unnamed;

import android.content.Context;

public final class DelayedStepRunnable implements Runnable {
  public final int kind;
  public final NoteKeypadView target;
  public final int amount;
 
  public DelayedStepRunnable(NoteKeypadView target, int amount, int kind)
  {
    this.kind = kind;
    this.target = target;
    this.amount = amount;
  
  }

  @Override
  public final void run() {
    switch(this.kind) {
      case 0: {
        target.host.setLevel(amount);
        target.refresh();
        target.removeCallbacks(target.deleteAnim);
        target.postDelayed(target.deleteAnim, 250L);
        break;
      }
      default: {
        KeyboardPanel host = target.host;
        // Level is transpose plus amount keyboard steps; for example, transpose 2, step 12 and
        // amount -1 give -10.
        host.setLevel(((ProgramSender) host.currentGroup).transpose + KeyboardPanel.loadKeyboardStep((Context)host.window) * amount);
        target.refresh();
        target.removeCallbacks(target.deleteAnim);
        target.postDelayed(target.deleteAnim, 3000L);
      }
    }
  }
}

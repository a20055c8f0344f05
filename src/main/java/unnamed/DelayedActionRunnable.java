/*
 * Runnable acting on a NoteKeypadView by kind: 0 removes it, 1 refreshes it, and any other value
 * resets the host level to 0 and refreshes.
 */
package unnamed;

public final class DelayedActionRunnable implements Runnable {
  public final int kind;
  public final NoteKeypadView target;

  public DelayedActionRunnable(NoteKeypadView target, int kind) {
    this.kind = kind;
    this.target = target;
  }

  @Override
  public final void run() {
    switch(this.kind) {
      case 0: {
        target.removeSelf();
        break;
      }
      case 1: {
        this.target.refresh();
        break;
      }
      default: {
        this.target.host.setLevel(0);
        this.target.refresh();
        // Cancelling first keeps one deleteAnim queued and restarts its 250 ms delay.
        target.removeCallbacks(target.deleteAnim);
        target.postDelayed(target.deleteAnim, 250L);
      }
    }
  }
}

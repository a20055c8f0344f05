/*
 * Runnable that hides the first panel in the given array when run; every branch of the kind switch
 * makes that same hide call.
 */
package unnamed;

public final class ArrayTaskRunnable implements Runnable
{
  public final int kind;
  public final KeyboardPanel[] targets;

 public ArrayTaskRunnable(KeyboardPanel[] panels, int kind)
    {
      this.kind = kind;
      this.targets = panels;
    }

  @Override
  public final void run() {
    switch(kind) {
      case 0: {
        targets[0].hide();
        break;
      }
      case 1: {
        targets[0].hide();
        break;
      }
      default: {
        targets[0].hide();
      }
    }
  }
}

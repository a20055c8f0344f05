package unnamed;

/**
 * Steps a marker counter by one within a bound, then always runs next.
 */
public final class StepRunnable2 implements Runnable {
   public final int kind;
   public final Marker target;
   public final Runnable next;

   public StepRunnable2(int kind, Marker target, Runnable next) {
      this.kind = kind;
      this.target = target;
      this.next = next;
   }

   @Override
   public final void run() {
      int kind = this.kind;
      Runnable next = this.next;
      Marker target = this.target;
      int current;
      switch(kind) {
      // Kinds 0 and 1 move rank within 0 to 8; for example, rank 8 stays 8 on increment.
      case 0:
         current = target.rank;
         target.rank = Math.max(0, current - 1);
         next.run();
         break;
      case 1:
         current = target.rank;
         target.rank = Math.min(8, current + 1);
         next.run();
         break;
      case 2:
         current = target.flags;
         target.flags = Math.max(0, current - 1);
         next.run();
         break;
      // Kind 2 and every other kind adjust flags within 0 to 16.
      default:
         current = target.flags;
         target.flags = Math.min(16, current + 1);
         next.run();
      }

   }
}

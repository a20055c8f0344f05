/*
 * Reads AnnotationController.sharedInstance when it runs, not when it is built, so it acts on
 * whichever controller is current at that moment.
 */
package unnamed;

/*
 * 标注控制器和它的导航视图都在时，重建导航视图。
 */
public final class PendingFlushTask implements Runnable {
  @Override
  public final void run() {
    AnnotationController c = AnnotationController.sharedInstance;
    if (c == null) return;
    AnnotationToolbar rail = c.railView;
    if (rail == null) return;
    rail.rebuild();
  }
}

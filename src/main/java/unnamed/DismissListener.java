/*
 * Hides the system UI again, through the annotation controller's activity, whenever the dialog it
 * is attached to is dismissed.
 */
package unnamed;

import android.content.DialogInterface;

/*
 * 对话框关闭时重新隐藏系统栏。
 */
public final class DismissListener implements DialogInterface.OnDismissListener {
  public final AnnotationController owner;

  public DismissListener(AnnotationController owner) {
    this.owner = owner;
  }

  @Override
  public final void onDismiss(DialogInterface d) {
    owner.activity.hideSystemUi();
  }
}

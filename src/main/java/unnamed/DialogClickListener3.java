/*
 * Handles the positive button of two dialogs, casting target and arg to the types that the mode
 * expects.
 */
package unnamed;

import android.content.DialogInterface;
import android.widget.EditText;

import java.io.File;

/*
 * 两种对话框的确认按钮：mode 0 输入标注文字，其余删除导入的谱。
 */
public final class DialogClickListener3 implements DialogInterface.OnClickListener {
  public final int mode;
  public final Object target;
  public final Object arg;

  public DialogClickListener3(Object target, Object arg, int mode) {
    this.mode = mode;
    this.target = target;
    this.arg = arg;
  }

  @Override
  public final void onClick(DialogInterface d, int w) {
    switch (mode) {
      case 0: {
        AnnotationController c = (AnnotationController) target;
        EditText input = (EditText) arg;
        String t = input.getText().toString().trim();
        if (t.isEmpty() || !c.active) return;  /* 清空内容视同不输入 */
        // Only the draft and the tool are stored here; nothing is placed on the score.
        c.textDraft = t;
        c.currentTool = "text";
        c.showToast("点谱子上要放的位置");
        break;
      }
      default: {
        ScorePanelView pan = (ScorePanelView) target;
        PageInfo page = (PageInfo) arg;
        pan.activity.hideSystemUi();
        String p = page.path;
        /* 只有导入到 App 里的谱（my/ 开头）才能删 */
        boolean ok = p != null && p.startsWith("my/") && new File(pan.library.libDir, p.substring(3)).delete();
        if (ok) pan.library.rebuildIndex();
        pan.showToast(ok ? "已删除：" + page.title : "删不掉");
        break;
      }
    }
  }
}

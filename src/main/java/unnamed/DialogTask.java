/*
 * Opens one of three pickers or prompts; the constructor that built the task sets the mode and
 * stores its arguments in shared Object fields, which run casts back. Mode 0 lists devices for a
 * DeviceConfig, mode 1 adds a model list to a keyboard panel, and mode 2 asks before deleting all
 * imported scores. The choices are handled by IndexConsumer2, ResultConsumer and the dialog
 * listeners, not by this class.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.ArrayList;
import java.util.List;

/*
 * 三种弹窗：mode 0 选择发送到的设备，mode 1 选择型号，mode 2 确认删除全部导入的谱。
 */
public final class DialogTask implements Runnable {
  public final int mode;
  public final Object host;
  public final Object extra;
  public final Object target;
  public final int count;
  public final Object callback;

  public DialogTask(PianoPanelView host, ArrayList extra, int count, DeviceConfig target, PianoSetupRunnable callback) {
    this.mode = 0;
    this.host = host;
    this.extra = extra;
    this.count = count;
    this.target = target;
    this.callback = callback;
  }

  public DialogTask(PianoPanelView host, KeyboardPanel extra, DeviceConfig target, int count, KeyboardPanel callback) {
    this.mode = 1;
    this.host = host;
    this.extra = extra;
    this.target = target;
    this.count = count;
    this.callback = callback;
  }

  public DialogTask(Context host, int count, ScoreActivity extra, ScorePanelView target, PdfLibrary callback) {
    this.mode = 2;
    this.host = host;
    this.count = count;
    this.extra = extra;
    this.target = target;
    this.callback = callback;
  }

  @Override
  public final void run() {
    switch (mode) {
      case 0: {
        PianoPanelView v = (PianoPanelView) host;
        List devs = (List) extra;
        DeviceConfig c = (DeviceConfig) target;
        Runnable afterPick = (Runnable) callback;

        /* 前 count 个设备是连着的 */
        String[] items = new String[devs.size() + 1];
        items[0] = "自动（按机型找）";
        for (int i = 0; i < devs.size(); i++) {
          items[i + 1] = (String) devs.get(i) + (i < count ? "" : "（没连着）");
        }
        // Row 0 is the automatic choice, so device rows are shifted by one. With devs [A, B] and
        // count 1, the rows are auto, A, and B with the not-connected suffix. A stored device
        // missing from devs gives indexOf -1 and so preselects row 0.
        v.showChoiceSheet("发到哪个设备", items,
            c.device.isEmpty() ? 0 : devs.indexOf(c.device) + 1,
            new IndexConsumer2(c, devs, afterPick, 3));
        break;
      }
      case 1: {
        PianoPanelView v = (PianoPanelView) host;
        KeyboardPanel sl = (KeyboardPanel) extra;
        DeviceConfig c = (DeviceConfig) target;
        KeyboardPanel afterPick = (KeyboardPanel) callback;

        // A model is preselected only when the config's picked flag is set.
        v.addModelList(sl, c.picked ? c.model : null, new ResultConsumer(v, count, sl, afterPick));
        break;
      }
      default: {
        Context ctx = (Context) host;
        ScoreActivity act = (ScoreActivity) extra;
        ScorePanelView pan = (ScorePanelView) target;
        PdfLibrary lib = (PdfLibrary) callback;
        // The count in the message is only the value passed in; this class does no counting.
        new AlertDialog.Builder(ctx)
            .setMessage("把导入到 App 里的 " + count + " 份谱全部删掉？\n"
                + "已经排进歌单的还能看；选的文件夹里的谱不受影响。")
            .setNegativeButton("取消", new DialogClickListener2(act, 7))
            .setPositiveButton("全部删掉", new DialogClickListener(act, pan, lib)).show();
        break;
      }
    }
  }
}

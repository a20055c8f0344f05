/*
 * Clears the button settings of one slot. The constructor that takes a PianoSetupRunnable builds
 * mode 0. Mode 0 asks for confirmation, naming the slot and its tone count, and hands the
 * collection and callback to ResultConsumer2. The other constructor builds the reset step.
 */
package unnamed;

import java.util.ArrayList;

/*
 * 清空按钮：mode 0 先弹确认，其余把选中的样式音量复位到 100。
 */
public final class ClearCollectionTask implements Runnable {
  public final int mode;
  public final PianoPanelView host;
  public final int index;
  public final DeviceConfig collection;
  public final Runnable callback;

  public ClearCollectionTask(PianoPanelView host, DeviceConfig collection, int index, Runnable callback) {
    this.mode = 1;
    this.host = host;
    this.collection = collection;
    this.index = index;
    this.callback = callback;
  }

  public ClearCollectionTask(PianoPanelView host, int index, DeviceConfig collection, PianoSetupRunnable callback) {
    this.mode = 0;
    this.host = host;
    this.index = index;
    this.collection = collection;
    this.callback = callback;
  }

  @Override
  public final void run() {
    Runnable callback = this.callback;
    DeviceConfig collection = this.collection;
    int index = this.index;
    PianoPanelView host = this.host;
    switch (mode) {
      case 0:
        host.showActionSheet("清空" + host.controller.slotLabel(index)
            + "的 " + collection.tones.size() + " 个按钮？",
            null, new String[]{"清空", "取消"}, 0, new ResultConsumer2(0, collection, callback));
        break;
      default:
        // The loop walks a copy of defaultTones(), so changes made to that list while volumes are
        // set cannot disturb it; disabled styles keep both their volume and their cache entry.
        for (PartCount st : new ArrayList<>(collection.defaultTones())) {
          if (!st.enabled) continue;
          host.controller.setStyleVolume(index, 100, st.id);
          host.stateCache.remove(PianoPairManager.SIDE_KEYS[index] + st.id);
        }
        // The callback runs once, after every enabled style has been reset.
        callback.run();
        break;
    }
  }
}

/*
 * Receives a Boolean choice and applies it by mode. Mode 0 stores showScenes on a DeviceConfig and
 * then runs the follow-up Runnable. Mode 1 switches the piano controller's single setting and
 * clears the keyboard panel. Any other value sets a PartCount's enabled flag and schedules a
 * refresh.
 */
package unnamed;

import java.util.function.Consumer;

public final class BooleanResultConsumer implements Consumer {
  public final int mode;
  public final Object target;
  public final Object arg;

  public BooleanResultConsumer(Object target, Object arg, int mode) {
    this.mode = mode;
    this.target = target;
    this.arg = arg;
  }

  @Override
  public final void accept(Object value) {
    switch (mode) {
      case 0: {
        DeviceConfig c = (DeviceConfig) target;
        Runnable afterPick = (Runnable) arg;
        c.showScenes = (Boolean) value;
        afterPick.run();
        break;
      }
      case 1: {
        PianoPanelView v = (PianoPanelView) target;
        KeyboardPanel sl = (KeyboardPanel) arg;
        Boolean single = (Boolean) value;
        boolean enabled = single;

        PianoPairManager controller = v.controller;
        // Saving and reloading devices happen only when the value actually changes, while the
        // panel is cleared either way; value must be non-null, because unboxing null throws.
        if (controller.settings.isSingle != enabled) {
          controller.settings.isSingle = enabled;
          controller.saveSettings();
          controller.reloadDevices();
        }
        if (single) {
          v.pageIndex = 0;               /* 打开时回到第一页 */
        }
        sl.clearContent();
        break;
      }
      default: {
        PianoPanelView v = (PianoPanelView) target;
        PartCount style = (PartCount) arg;
        style.enabled = (Boolean) value;
        /* 走延迟刷新，连续切换多次也只刷一次 */
        v.controller.scheduleDelayedRefresh();
        break;
      }
    }
  }
}

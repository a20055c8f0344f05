package unnamed;

import java.util.ArrayList;
import java.util.List;
import java.util.function.IntConsumer;

/**
 * Index callback whose kind picks how a chosen position is applied to the objects in source, sink
 * and extra. Each branch casts those fields differently.
 */
public final class IndexConsumer2 implements IntConsumer {
   public final int kind;
   public final Object source;
   public final Object sink;
   public final Object extra;

   /**
    * The typed constructor fixes kind 1. The four-argument one takes its arguments in a different
    * order from the fields.
    */
   public IndexConsumer2(PianoPanelView panel, DeviceConfig device, ArrayList options) {
      this.kind = 1;
      this.source = panel;
      this.sink = device;
      this.extra = options;
   }

   @Override
   public final void accept(int index) {
      int kind = this.kind;
      Object sink = this.sink;
      Object extra = this.extra;
      Object source = this.source;
      switch (kind) {
         // Kind 0 writes the list value at the index into a one-element int holder and then clears
         // the keyboard panel.
         case 0:
            ((int[]) source)[0] = (Integer) ((List<?>) extra).get(index);
            ((KeyboardPanel) sink).clearContent();
            break;
         case 1: {
            PianoPanelView panel = (PianoPanelView) source;
            DeviceConfig device = (DeviceConfig) sink;
            List options = (List) extra;
            PianoPairManager controller = panel.controller;
            // Index 0 replaces the tone list with a copy of the options and clears the category.
            // Index 1 appends the options. Any other index changes nothing and schedules no
            // refresh.
            if (index == 0) {
               device.tones = new ArrayList(options);
               device.curCategory = "";
               controller.scheduleRefresh();
            }
            if (index == 1) {
               device.tones.addAll(options);
               controller.scheduleRefresh();
            }
            break;
         }
         case 2:
            ((int[]) source)[0] = ((int[]) extra)[index];
            ((KeyboardPanel) sink).clearContent();
            break;
         case 3: {
            DeviceConfig config = (DeviceConfig) source;
            List names = (List) extra;
            Runnable callback = (Runnable) sink;
            String value;
            // Position 0 stands for "none" and stores an empty name, so names are offset by one.
            // For example, index 3 takes names.get(2).
            if (index == 0) {
               value = "";
            } else {
               value = (String) names.get(index - 1);
            }

            config.device = value;
            callback.run();
            break;
         }
         default: {
            RangeSlot slot = (RangeSlot) extra;
            KeyboardPanel keyboard = (KeyboardPanel) sink;
            PianoPanelView panel = (PianoPanelView) source;
            PianoPairManager controller = panel.controller;

            // Index 0 applies the snapshot with true and index 1 with false; both report
            // slot.index in the message.
            if (index == 0) {
               controller.applySnapshot(slot, true);
               controller.showMessage("导入好了：" + slot.index + " 个按钮", false);
            }

            if (index == 1) {
               controller.applySnapshot(slot, false);
               controller.showMessage("加好了：" + slot.index + " 个按钮", false);
            }

            // In single mode the page resets to 0 whatever the index was, and the keyboard is
            // always cleared afterwards.
            if (controller.settings.isSingle) {
               panel.pageIndex = 0;
            }

            keyboard.clearContent();
            break;
         }
      }

   }

   public IndexConsumer2(Object source, Object extra, Object sink, int kind) {
      this.kind = kind;
      this.source = source;
      this.extra = extra;
      this.sink = sink;
   }
}

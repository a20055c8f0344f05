/*
 * Adapts index-driven actions to IntConsumer, with the action chosen by mode at construction;
 * target and source are cast only when accept runs, so their runtime types must match the mode.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.IntConsumer;

/**
 * 收到一个下标：0 给设备加一页 16 格 Live Set 按钮，1 切换当前琴，其它写进 int[] 的第二位；都会刷新面板。
 */
public final class IndexConsumer implements IntConsumer {
    public final int mode;
    public final Object target;
    public final Object source;

    public IndexConsumer(Object target, Object source, int mode) {
        this.mode = mode;
        this.target = target;
        this.source = source;
    }

    @Override
    public void accept(int pg) {
        int i = mode;
        Object source = this.source;
        Object target = this.target;
        switch (i) {
            case 0: {
                PianoPanelView host = (PianoPanelView) target;
                DeviceConfig dev = (DeviceConfig) source;
                ArrayList<Marker> tones = dev.tones;
                // pgN is the one-based page number used in the labels, while Marker still receives
                // the zero-based pg; for example, pg 2 gives labels 第3页 第1格 to 第3页 第16格, with page
                // 2 and cells 0 to 15.
                int pgN = pg + 1;
                ArrayList<Marker> made = new ArrayList<>();
                for (int r = 0; r < 16; r++) {
                    String name = "第" + pgN + "页 第" + (r + 1) + "格";
                    String desc = "第" + pgN + "页";
                    String deviceLabel = "Live Set 第" + pgN + "页第" + (r + 1) + "格";
                    Marker btn = new Marker(name, 62,
                            pgN - 1, r, desc, deviceLabel);
                    made.add(btn);
                }
                // Each call appends another 16 markers after the existing tones, then asks the
                // controller to schedule a refresh.
                tones.addAll(made);
                host.controller.scheduleRefresh();
                return;
            }
            case 1: {
                PianoPanelView host = (PianoPanelView) target;
                KeyboardPanel panel = (KeyboardPanel) source;
                host.pageIndex = pg;
                panel.clearContent();
                return;
            }
            default: {
                // The array needs at least two slots, and only index 1 is written.
                int[] sides = (int[]) target;
                KeyboardPanel panel = (KeyboardPanel) source;
                sides[1] = pg;
                panel.clearContent();
                return;
            }
        }
    }
}

/*
 * Turns a Live Set read back from the keyboard into button markers and asks the user what to do
 * with them. applyLiveSet first clears any pending dialog on the piano panel. It then explains a
 * failed read, reports an empty set, or offers to replace or append to the buttons of the side
 * given by slot.
 */
package unnamed;

import java.util.ArrayList;

public final class LiveSetImporter {
    public final Object target;
    public final int slot;

    public LiveSetImporter(Object piano, int target) {
        this.target = piano;
        this.slot = target;
    }

    public final void applyLiveSet(KeyState presets) {
        PianoPanelView host = (PianoPanelView) this.target;
        if (host.pendingDialog != null) host.pendingDialog.dismiss();
        host.pendingDialog = null;
        host.titleView = null;
        PianoPairManager controller = host.controller;
        if (presets == null) {
            host.showActionSheet("没读到 Live Set", StringBuilders.join(new StringBuilder("琴没有回话。"), controller.tabletLabel, "要和琴双向连接（直插琴的 USB TO HOST 最简单；用 MIDI 盒子的话，琴的 MIDI OUT 也要接回盒子）。\n读不到也没关系：点「按页建格子」或「＋ 加按钮」手动建，名字自己改。"), new String[]{"知道了"}, -1, new NoOpIntConsumer());
            return;
        }
        ArrayList<Marker> slots = new ArrayList<>();
        // presets.tail holds 16 pages, each with a name in head and 16 slot names in tail; null
        // names are empty slots and are skipped. Example: page index 0 with an empty name gives
        // "第1页", with name "A" gives "第1页 A".
        for (int p = 0; p < 16; p++) {
            String[] row = (String[]) ((KeyState[]) presets.tail)[p].tail;
            String page = "第" + (p + 1) + "页" + (!((String) ((KeyState[]) presets.tail)[p].head).isEmpty() ? " " + ((KeyState[]) presets.tail)[p].head : "");
            for (int s = 0; s < 16; s++) {
                String name = row[s];
                if (name == null) continue;
                slots.add(new Marker(name, 62, p, s, page, "Live Set「" + presets.head + "」第" + (p + 1) + "页第" + (s + 1) + "格"));
            }
        }
        if (slots.isEmpty()) {
            controller.showMessage("读到了，但当前 Live Set 库里都是空格子", true);
            return;
        }
        int side = slot;
        DeviceConfig target = controller.slotFor(side);
        // The library name is shown in the message only when it is non-empty.
        String detailPart = !((String) presets.head).isEmpty() ? StringBuilders.join(new StringBuilder("（库「"), (String) presets.head, "」）") : "";
        String message = new StringBuilder("读到 ").append(slots.size()).append(" 个 Live Set 格子").append(detailPart).toString();
        // IndexConsumer2 gets the target side's config and the collected slots and handles
        // whichever option is chosen.
        host.showActionSheet(message, null, new String[]{"换掉" + controller.slotLabel(side) + "现在的按钮", "加在后面", "取消"}, -1, new IndexConsumer2(host, target, slots));
    }
}

/*
 * Handles two callbacks that share the owner and argument fields. The first re-shows a panel on an
 * AnnotationController when its key is the current panel. The second turns a loaded text into a
 * RangeSlot in either a section-based or a legacy layout, then shows the PianoPanelView either an
 * error title or an action sheet offering the import.
 */
package unnamed;

import java.io.Serializable;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

public final class ConfigImportTask implements ResultCallback, Callback2 {
    /**
     * Cast differently per callback: AnnotationController in reloadIfCurrent, PianoPanelView in
     * onResult, so an instance fits only the callback its constructor arguments match.
     */
    public final Object owner;
    public final Object argument;
    
    public ConfigImportTask(final Object owner, final Object argument) {
        this.owner = owner;
        this.argument = argument;
    }

    /** The pen changed: the pen panel, when it is the one shown, opens again with the new pen. */
    @Override
    public final void applyIfCurrent() {
        reloadIfCurrent();
    }

    public final void reloadIfCurrent() {
        final AnnotationController loader = (AnnotationController) this.owner;
        final String key = (String) this.argument;
        // Only the panel already shown is rebuilt, and dismissing comes first so showPanel opens
        // it again with the same key.
        if (loader.popupView != null && loader.currentPanel.equals(key)) {
            loader.dismissPopup();
            loader.showPanel(key);
        }
    }
    
    /**
     * A false flag, a parse exception or a non-map result leaves layout null and takes the error
     * branch below.
     */
    @Override
    public final void onResult(final String s, final boolean b) {
        final PianoPanelView panel = (PianoPanelView) this.owner;
        final KeyboardPanel keyboard = (KeyboardPanel) this.argument;
        RangeSlot layout = null;
        parse:
        if (b) {
            Serializable parsed;
            try {
                parsed = ScoreUtil.parseSerialized(s);
            } catch (Exception e) {
                break parse;
            }
            if (!(parsed instanceof Map)) {
                break parse;
            }
            final Map map = (Map) parsed;
            final String[] sectionKeys = PianoPairManager.SIDE_KEYS;
            int i = 0;
            // Current format: a section holding a "tones" list
            for (int i1 = 0; i1 < 2; i1++) {
                final String sectionKey = sectionKeys[i1];
                if (map.get(sectionKey) instanceof Map && ((Map) map.get(sectionKey)).get("tones") instanceof List) {
                    final RangeSlot current = new RangeSlot();
                    current.upper = DeviceConfig.fromMap(map.get("upper"));
                    current.lower = DeviceConfig.fromMap(map.get("lower"));
                    final DeviceConfig upper = current.upper;
                    final int upperCount = upper == null ? 0 : upper.tones.size();
                    final DeviceConfig lower = current.lower;
                    // Button count is upper plus lower tone counts, a missing row counting zero;
                    // e.g. 3 upper tones and no lower row give index 3.
                    current.index = upperCount + (lower != null ? lower.tones.size() : i);
                    if (map.get("single") instanceof Boolean) {
                        current.single = (Boolean) map.get("single");
                    }
                    layout = current;
                    break parse;
                }
            }
            // Legacy format: library slots and banks per library
            final HashMap librarySlots = new HashMap<>();
            if (map.get("libSlot") instanceof Map) {
                for (final Map.Entry entry : (Set<Map.Entry>) ((Map) map.get("libSlot")).entrySet()) {
                    if (entry.getValue() instanceof Long) {
                        librarySlots.put("" + entry.getKey(), ((Long) entry.getValue()).intValue());
                    }
                }
            } else {
                final String[] libraries = {"bos", "chick", "cn", "dm", "mtx", "xf"};
                int i1 = 0;
                // Without libSlot the six built-in libraries take slots 1 to 6 in order, since i1
                // is incremented before the put.
                while (i1 < 6) {
                    final String library = libraries[i1];
                    i1++;
                    librarySlots.put(library, i1);
                }
            }
            // Defaults to 5 when absent or not a Long, and is raised to at least 1, so 0 becomes
            // 1.
            final int banksPerLibrary = Math.max(1,
                    map.get("banksPerLib") instanceof Long ? ((Long) map.get("banksPerLib")).intValue() : 5);
            final RangeSlot legacy = new RangeSlot();
            legacy.upper = PianoPairManager.parseSlot(map, "upper", librarySlots, banksPerLibrary);
            final DeviceConfig lowerRow = legacy.lower = PianoPairManager.parseSlot(map, "lower", librarySlots, banksPerLibrary);
            final DeviceConfig upper = legacy.upper;
            // The legacy layout counts only when at least one row parsed; otherwise layout stays
            // null.
            if (upper != null || lowerRow != null) {
                final int upperCount = upper == null ? 0 : upper.tones.size();
                final DeviceConfig lower = legacy.lower;
                legacy.index = upperCount + (lower != null ? lower.tones.size() : i);
                layout = legacy;
            }
        }
        if (layout == null) {
            panel.pageTitle = "这个文件不是音色面板的 config.json";
            // The keyboard content is cleared alongside the error title.
            keyboard.clearContent();
        } else {
            panel.pageTitle = "";
            panel.showActionSheet("导入 " + layout.index + " 个按钮", null, new String[] { "全部换成导入的（连琴的设置）", "只把按钮加在后面", "取消" }, -1, new IndexConsumer2(panel, layout, keyboard, 4));
        }
    }
}

/*
 * Wraps one deferred action as a Runnable whose behaviour is chosen by kind, with owner, index,
 * payload and extra read as different types in each branch. Kind 0 fills a picker with a
 * connection banner or a hint, then the model list for a slot. Kind 1 starts a 30-second wait for
 * a voice selection on the matching port. Kind 2 runs a listener and then sends an item, and kind
 * 3 opens a model-selection panel for a slot. Any other kind stores a finished bar-layout load in
 * a BarCache. The generic constructor must be given field types that match its kind, or run()
 * throws ClassCastException.
 */
package unnamed;

import android.app.Activity;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.io.File;
import java.io.Serializable;
import java.util.List;

public final class PatchSelectTask implements Runnable {
    public final int kind;
    public final Object owner;
    public final int index;
    public final Object payload;
    public final Object extra;

    /**
     * Kind 0: payload is the picker panel and extra is the matched device, which may be null.
     */
    public PatchSelectTask(int slot, NamedValue match, KeyboardPanel panel, PianoPanelView owner) {
        this.kind = 0;
        this.owner = owner;
        this.index = slot;
        this.payload = panel;
        this.extra = match;
    }

    /**
     * Kind 3: payload is the host panel that is passed on to the new panel's close task.
     */
    public PatchSelectTask(PianoPanelView owner, int slot, DeviceConfig config, KeyboardPanel panel) {
        this.kind = 3;
        this.owner = owner;
        this.index = slot;
        this.extra = config;
        this.payload = panel;
    }

    /**
     * Kind 2: payload is the listener that runs before the item is sent.
     */
    public PatchSelectTask(PianoPanelView owner, Runnable listener, int slot, Marker item) {
        this.kind = 2;
        this.owner = owner;
        this.payload = listener;
        this.index = slot;
        this.extra = item;
    }

    // Generic form; the last argument selects which branch of run() is taken.
    public PatchSelectTask(Object owner, int index, Object payload, Serializable extra, int kind) {
        this.kind = kind;
        this.owner = owner;
        this.index = index;
        this.payload = payload;
        this.extra = extra;
    }

    @Override
    public final void run() {
        switch (this.kind) {
            case 0: {
                PianoPanelView cfgPanelView = (PianoPanelView) this.owner;
                KeyboardPanel picker = (KeyboardPanel) this.payload;
                NamedValue match = (NamedValue) this.extra;

                picker.addTitle(null);
                int slot = this.index;
                PianoPairManager mgr = cfgPanelView.controller;
                // With a match, a column showing the device name, its value in grey and an
                // explanation goes into a new group; without one, only a generic hint is added.
                if (match != null) {
                    ViewGroup group = picker.addGroup();
                    Activity activity = cfgPanelView.activity;
                    LinearLayout matchInfoLineWrap = UiScale.createColumn(activity);

                    matchInfoLineWrap.setPadding(0, UiScale.dp(4f), 0, UiScale.dp(4f));
                    matchInfoLineWrap.addView(UiScale.createText(activity, StringBuilders.join(new StringBuilder("接上了「"), (String) match.name, "」，请选择琴的型号"), 17f, 0xff000000, 1));
                    matchInfoLineWrap.addView(UiScale.createText(activity, (String) match.value, 16f, 0x993c3c43, 0),
                            UiScale.createMargins(-2, -2, 0f, 6f, 0f, 0f));
                    matchInfoLineWrap.addView(UiScale.createText(activity, "选一下，" + mgr.slotLabel(slot) + "就按这个型号发指令。以后在琴控「设置」里随时能改。",
                            13f, 0x993c3c43, 0),
                            UiScale.createMargins(-2, -2, 0f, 6f, 0f, 0f));
                    // Width 0 with weight 1 lets the column take the group's remaining horizontal
                    // space.
                    group.addView(matchInfoLineWrap, new LinearLayout.LayoutParams(0, -2, 1f));
                } else {
                    picker.addHint(0x993c3c43, "选你的琴。不在列表里的选最下面「其他琴」：通用 Bank + 音色号，多数琴都支持。");
                }

                // The stored model is preselected only when the slot's picked flag is set,
                // otherwise null is passed; ResultConsumer receives the choice together with this
                // slot, match and picker.
                cfgPanelView.addModelList(picker, mgr.slotFor(slot).picked ? mgr.slotFor(slot).model : null,
                        new ResultConsumer(slot, match, picker, cfgPanelView));
                return;
            }
            case 1: {
                PianoPanelView p = (PianoPanelView) this.owner;
                Marker marker = (Marker) this.payload;
                int[] modes = (int[]) this.extra;

                ConfigImportTask cb = new ConfigImportTask(marker, modes);

                PianoPairManager mgr = p.controller;
                // The previous session is cleared and lastSlot reset before deciding which state
                // to show.
                mgr.clearSession();

                mgr.lastSlot = -1;
                int slot = this.index;
                List matches = (List) mgr.matchVoices(slot).value;
                // No matching source: lastSlot and lastNoteId record the slot and a message,
                // worded one way when no devices are connected at all and another when only this
                // slot's device is missing, then listeners get event 4.
                if (matches.isEmpty()) {
                    mgr.lastSlot = slot;
                    mgr.lastNoteId = mgr.devices.isEmpty() ? ("没连上琴，读不了：先用 USB 线连上" + mgr.slotLabel(slot)) : ("先连上这台琴：" + mgr.slotLabel(slot) + "现在找不到对应的设备（" + mgr.describeSlot(slot) + "），去「设置」里选设备");
                    mgr.notifyListeners(4);
                } else {
                    // Only the first match is used; when several ports match, the prompt names the
                    // one being listened to and points to the settings for choosing another.
                    LevelItem first = (LevelItem) matches.get(0);
                    mgr.pendingSlot = slot;
                    mgr.mode = first.id;
                    int count = matches.size();
                    String portName = first.name;
                    mgr.pendingVoice = count > 1 ? ("连着好几台都对得上" + mgr.slotLabel(slot) + "，只接收「" + portName + "」：在它上面选一个音色（要从另一台读取，去「设置」里给" + mgr.slotLabel(slot) + "指定设备）") : ("在" + mgr.slotLabel(slot) + "（" + portName + "）上选一个音色（30 秒内）");
                    // Pending entries and captured bank bytes from an earlier capture are cleared
                    // so this one starts empty.
                    mgr.pendingMap.clear();
                    mgr.capturedBankMsb.clear();
                    mgr.capturedBankLsb.clear();
                    // cb, built from the marker and modes, becomes the active task for this
                    // capture.
                    mgr.activeTask = cb;
                    // Give up waiting for a voice selection after 30 seconds.
                    DispatchRunnable2 runnable = new DispatchRunnable2(mgr, slot, 1);
                    // The timeout is posted on the io handler for 30000 ms, and the same runnable
                    // is kept in pendingSend.
                    mgr.io.handler.postDelayed(runnable, 30000L);
                    mgr.pendingSend = runnable;
                    mgr.notifyListeners(4);
                }
                return;
            }
            case 2: {
                Runnable listener = (Runnable) this.payload;
                Marker marker = (Marker) this.extra;

                PianoPanelView panelView = (PianoPanelView) this.owner;
                // The listener runs first, then the item is sent for this slot.
                listener.run();
                panelView.controller.sendItem(this.index, marker);
                return;
            }
            case 3: {
                PianoPanelView panelView = (PianoPanelView) this.owner;
                int slot = this.index;
                DeviceConfig cfg = (DeviceConfig) this.extra;
                KeyboardPanel hostPanel = (KeyboardPanel) this.payload;
                // One-element array so the back-button runnable can reach the panel, which is
                // created after the runnable.
                KeyboardPanel[] holder = new KeyboardPanel[1];

                KeyboardPanel modelSlotSelPanel = new KeyboardPanel(panelView, panelView.controller.slotLabel(slot) + "是哪种琴", "返回", new ArrayTaskRunnable(holder, 1), null, null);
                holder[0] = modelSlotSelPanel;
                // Set after construction because DialogTask needs the panel itself; clearContent
                // then empties the panel before it is shown.
                modelSlotSelPanel.onClose = new DialogTask(panelView, modelSlotSelPanel, cfg, slot, hostPanel);
                modelSlotSelPanel.clearContent();

                ((PopupOverlay) modelSlotSelPanel.window).show();
                return;
            }
            default: {
                BarCache cache = (BarCache) this.owner;
                int expectedToken = this.index;
                PageLayout parsed = (PageLayout) this.payload;
                String lid = (String) this.extra;
                // Ignore results of a load that has since been superseded.
                if (expectedToken == cache.loadToken) {
                    cache.loadingKey = null;
                    // Any load whose token matches clears loadingKey, but only a non-null layout
                    // with a non-null key is cached.
                    if (parsed != null && lid != null) {
                        // Bar data built with the cache's beatsPerBar is stored under the key, and
                        // the key is dropped from missingKeys.
                        cache.cache.put(lid, BarCache.buildBarData(parsed, cache.beatsPerBar, true));
                        cache.missingKeys.remove(lid);
                        try {
                            // The layout is also written as <key>_s1.json in barsDir, UTF-8
                            // encoded; any failure is swallowed, so caching and rendering go ahead
                            // regardless.
                            ScoreSession.writeFile(new File(cache.barsDir, lid + "_s1.json"), parsed.toJson().getBytes("UTF-8"));
                        } catch (Throwable ignore) {
                        }
                        // The renderer, if set, runs only after the cache holds the new data.
                        ScoreActivityTask renderer = cache.renderer;
                        if (renderer != null) {
                            renderer.run();
                        }
                    }
                }
                return;
            }
        }
    }
}

/*
 * Builds and services the keyboard-control settings page inside a KeyboardPanel. Mode 0 adds every
 * row from the PianoPairManager's settings and from the DeviceConfig of the host's current page.
 * Many of those rows share one mode-1 instance, which schedules a delayed controller refresh and
 * clears the panel content. Modes 2 and 3 change the stored transposer step by one semitone and
 * clear the panel. Any other mode opens a document picker for importing a config. Host and panel
 * are fixed at construction, so an instance acts on the same objects each time it runs.
 */
package unnamed;

import android.app.Activity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import java.util.ArrayList;

/**
 * 琴控设置页的几个动作：0 建整页，1 刷新琴并重建页，2/3 移调器步长减/加，其它打开文件选择导入配置。
 */
public final class PianoSetupRunnable implements Runnable {

    public final int mode;
    public final PianoPanelView host;
    public final KeyboardPanel panel;

    public PianoSetupRunnable(PianoPanelView host, KeyboardPanel panel, int mode) {
        this.mode = mode;
        this.host = host;
        this.panel = panel;
    }

    @Override
    public void run() {
        int i = mode;
        KeyboardPanel panel = this.panel;
        PianoPanelView host = this.host;
        switch (i) {
            case 0: {
                int pg = host.pageIndex;
                PianoPairManager ctrl = host.controller;
                // The rows below edit the DeviceConfig for host.pageIndex; the segmented control
                // further down changes that index through IndexConsumer mode 1 and clears the
                // panel.
                DeviceConfig dev = ctrl.slotFor(pg);
                // This one refresh action is passed to the counter, dialog, port, part,
                // style-track and clear rows that change device state.
                PianoSetupRunnable refresh = new PianoSetupRunnable(host, panel, 1);

                panel.addTitle(null);
                PianoConfig cfg = ctrl.settings;
                panel.addCustomRow(
                        "只用一台琴", cfg.isSingle, new BooleanResultConsumer(host, panel, 1));
                boolean single = cfg.isSingle;
                Activity act = host.activity;
                // The segmented control appears only in two-keyboard mode; it is labelled with the
                // upper and lower keyboard titles and starts on the current page.
                if (!single) {
                    ViewGroup seg = panel.addGroup();
                    String[] labels = {cfg.upperKeyboard.title, cfg.lowerKeyboard.title};
                    SegmentedControl pager = new SegmentedControl(act, labels, pg, new IndexConsumer(host, panel, 1));
                    // A zero width with weight 1 lets the control fill the row, and the height is
                    // 34 dp scaled by UiScale.
                    seg.addView(pager, new LinearLayout.LayoutParams(0, UiScale.dp(34.0F), 1.0F));
                }
                String note = cfg.isSingle
                        ? "现在只显示一台琴。上琴、下琴两台一起控就关掉。"
                        : "关着：上琴、下琴两块都显示。";
                panel.addNote(note);

                panel.addTitle("这台琴");
                panel.addInputRow("名字", "上琴 / 下琴", dev.title, new ValueConsumer(host, dev, 0));
                // Until a model is picked, the row reads 还没选 and all model-specific sections
                // further down are skipped.
                String modelLine = dev.picked ? dev.model.label : "还没选";
                panel.addValueRow("机型", modelLine, new PatchSelectTask(host, pg, dev, panel));
                int chNum = dev.channel;
                panel.addActionRow("MIDI 通道：" + chNum, new CounterStep(3, dev, refresh), new CounterStep(4, dev, refresh));

                // 已连上的设备名在前，realCount 之后是配置里记着但没连上的
                ArrayList<String> ports = new ArrayList<>();
                ArrayList<LevelItem> devices = ctrl.devices;
                for (LevelItem d : devices) {
                    String n = d.name;
                    // Names shared by several LevelItems are kept once, in the order they are
                    // first seen.
                    if (!ports.contains(n)) ports.add(n);
                }
                int realCount = ports.size();
                String sel = dev.device;
                // A saved device that is not connected is appended after the realCount connected
                // names, so an index at or past realCount marks it as disconnected.
                if (!sel.isEmpty() && !ports.contains(sel)) ports.add(sel);
                String sel2 = dev.device;
                // An empty device name means automatic choice by model. Example: with connected
                // ports A and B (realCount 2) and saved device C, ports becomes A, B, C; C sits at
                // index 2, so the label reads C（没连着）.
                String devName = sel2.isEmpty()
                        ? "自动（按机型找）"
                        : (sel2 + (ports.indexOf(sel2) >= realCount ? "（没连着）" : ""));
                panel.addValueRow("发到哪个设备", devName, new DialogTask(host, ports, realCount, dev, refresh));
                // Port 0 is shown as automatic; any other value is shown as a port number.
                String portVal = dev.port == 0 ? "自动" : ("第 " + dev.port + " 个口");
                panel.addValueRow("端口", portVal, new DispatchTask2(host, dev, refresh, 7));
                String curSlot = ctrl.describeSlot(pg);
                panel.addNote("「自动」= 按机型找连着的琴（也会查找未标明品牌的 USB-MIDI 盒子）。现在：" + curSlot);

                if (dev.picked) {
                    KeyboardModel model = dev.model;
                    KeyboardModel kpa = KeyboardModel.pa;
                    // Korg Pa is matched by reference against the KeyboardModel.pa constant.
                    if (model == kpa) {
                        panel.addTitle("Korg Pa：每一路音量推子");
                        ArrayList<PartCount> tr = dev.tracks;
                        host.addPartRows(panel, tr, refresh);
                        String ctlCh = String.valueOf(dev.ctlChannel);
                        panel.addActionRow("控制通道（整组调用）：" + ctlCh, new CounterStep(5, dev, refresh), new CounterStep(0, dev, refresh));
                        host.addStyleTrackRows(panel, dev, refresh);
                        panel.addInputRow("读取时通道换算", "如 1=3,2=4（Pa 发出的=接收的）", dev.learnMap, new ValueConsumer(host, dev, 4));
                        panel.addNote("每一路在它的接收通道发 CC7（音量）。通道一定要跟琴上一样：Pa 上 GLOBAL → MIDI → MIDI In Channels 看每个通道对的是哪一路（这里的默认 1/2/3/4 只是猜的，以琴上为准）。上面的「MIDI 通道」是按钮换音色用的，一般填 Upper 1 的通道。");
                    }
                    KeyboardModel m2 = dev.model;
                    // These checks are separate ifs rather than else-ifs, so a model that matches
                    // several of them gets every matching section.
                    if (m2.isPsrFamily()) {
                        String title = dev.model.shortName + "：每一路音量推子";
                        panel.addTitle(title);
                        ArrayList<PartCount> tr2 = dev.psrTracks;
                        host.addPartRows(panel, tr2, refresh);
                        KeyboardModel m3 = dev.model;
                        // Within the PSR family, style-track rows are added only for the pa and
                        // psr models.
                        boolean hasDamper = m3 == kpa || m3 == KeyboardModel.psr;
                        if (hasDamper) {
                            host.addStyleTrackRows(panel, dev, refresh);
                        }
                        panel.addNote("每一路在它的接收通道发 CC7（音量）。雅马哈编曲琴出厂时 MIDI 收的是乐曲声部，要在琴上 MIDI 设置的 Receive 页，把通道设成 Right1 / Right2 / Right3 / Left，跟这里对上（这里默认 1/2/3/4）。按钮换音色发在上面的「MIDI 通道」，一般填 Right1 的通道。通用总音量只管乐曲声部，所以这里不做总音量推子。");
                    }
                    KeyboardModel m4 = dev.model;
                    if (m4.isYamaha()) {
                        panel.addTitle("雅马哈");
                        panel.addCustomRow("显示场景按钮", dev.showScenes, new BooleanResultConsumer(dev, refresh, 0));
                        // The scene-count stepper appears only while showScenes is true.
                        if (dev.showScenes) {
                            int n2 = dev.sceneCount;
                            String label = "场景按钮 " + n2 + " 个";
                            panel.addActionRow(label, new CounterStep(1, dev, refresh), new CounterStep(2, dev, refresh));
                        }
                        panel.addCustomRow("显示音量推子", dev.showVolume, new ValueConsumer(host, dev, 1));
                        int sceneCc = dev.sceneCc;
                        panel.addNote("场景按钮发 CC" + sceneCc + "（场景 1–8 = 0、16、32…112）。音量推子：MODX M / MONTAGE M 发整机 TG 音量，老款发通用 Master Volume。");
                    }
                    KeyboardModel m5 = dev.model;
                    KeyboardModel kother = KeyboardModel.other;
                    if (m5 == kother) {
                        String volTitle = "显示音量推子（通用 Master Volume）";
                        panel.addTitle(null);
                        panel.addCustomRow(volTitle, dev.showVolume, new ValueConsumer(host, dev, 2));
                    }
                    KeyboardModel m6 = dev.model;
                    if (m6.isRolandOrCasio()) {
                        String ch = String.valueOf(dev.channel);
                        String volTitle2 = "显示音量推子（在 MIDI 通道 " + ch + " 发 CC7）";
                        panel.addTitle(null);
                        panel.addCustomRow(volTitle2, dev.showVolume, new ValueConsumer(host, dev, 3));
                    }
                }

                panel.addTitle("移调器与自动");
                // The preferences file pujia is opened with mode 0 to read the autoKey2 flag,
                // which defaults to false.
                SharedPreferences prefs = act.getSharedPreferences("pujia", 0);
                boolean autoKey2 = prefs.getBoolean("autoKey2", false);
                panel.addCustomRow("翻到谱子，上下琴自动移到这首的调", autoKey2, new FieldSetter(host, 4));
                // The step is read here only for the label; modes 2 and 3 of this class change it.
                int step = KeyboardPanel.loadKeyboardStep(act);
                panel.addActionRow("移调器加减每次 " + step + " 个半音（歌中间转调用）",
                        new PianoSetupRunnable(host, panel, 2),
                        new PianoSetupRunnable(host, panel, 3));
                panel.addNote("右下角的调名点开就是移调器。");

                panel.addTitle("导入 / 导出");
                panel.addIconRow(59548, "导入音色面板配置（config.json）", -16745729, new PianoSetupRunnable(host, panel, 4));
                String title3 = host.pageTitle;
                // The host's page title is shown as a hint only when it is non-empty.
                if (!title3.isEmpty()) {
                    panel.addHint(-50384, title3);
                }
                panel.addIconRow(59064, "导出琴控配置（换设备时用）", -16745729, new ViewerAction(host, 13));
                panel.addNote("安卓 / Windows「音色面板」的 config.json，上琴、下琴的按钮和设置一起导进来。本 App 导出的琴控配置（苹果版、安卓版通用）也从这里导入。");

                panel.addTitle(null);
                String slotLabel = ctrl.slotLabel(pg);
                // The clear action is bound to the current page index and its DeviceConfig.
                panel.addIconRow(59506, "清空" + slotLabel + "的所有按钮", -50384, new ClearCollectionTask(host, pg, dev, refresh));
                panel.addTitle("怎么连琴");
                String tablet = ctrl.tabletLabel;
                // The tablet label is spliced into the instruction lines, which are joined with
                // newline characters into one hint.
                String tutorial = "• 最简单：USB 线把" + tablet + "直接插到琴背后的 USB TO HOST（Pa 叫 USB Device）。这样是双向的，能读取在琴上选的音色、能从 MODX 里读 Live Set 名字。\n"
                        + "• 两台琴：" + tablet + "接一个 USB 扩展坞，两台琴各插一根线；或者用 USB-MIDI 盒子（两台琴接在同一个盒子上时，在上面给每台琴选盒子的口，免得串台）。\n"
                        + "• 只用 USB MIDI，不用蓝牙、不联网。";
                panel.addHint(-16777216, tutorial);
                return;
            }
            case 1: {
                PianoPairManager c = host.controller;
                // The panel is cleared at once, while the controller refresh is deferred.
                c.scheduleDelayedRefresh();
                panel.clearContent();
                return;
            }
            case 2: {
                Activity act = host.activity;
                int step = KeyboardPanel.loadKeyboardStep(act);
                // This is a read-modify-write of the stored step: 2 becomes 1 here, and mode 3
                // turns 2 into 3.
                KeyboardPanel.saveKeyboardStep(act, step - 1);
                panel.clearContent();
                return;
            }
            case 3: {
                Activity act = host.activity;
                int step = KeyboardPanel.loadKeyboardStep(act);
                KeyboardPanel.saveKeyboardStep(act, step + 1);
                panel.clearContent();
                return;
            }
            default: {
                PianoPanelView h = host;
                ConfigImportTask success = new ConfigImportTask(h, panel);
                Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
                intent.addCategory("android.intent.category.OPENABLE");
                intent.setType("*/*");
                intent.putExtra("android.intent.extra.MIME_TYPES",
                        new String[]{"application/json", "text/plain", "application/octet-stream"});
                // Request code 1 tags the pick; ConfigImportTask is the success callback, and no
                // failure handler is passed.
                KeyFilePickerFragment.launchFilePicker(h.activity, intent, 1, success, null);
                return;
            }
        }
    }
}

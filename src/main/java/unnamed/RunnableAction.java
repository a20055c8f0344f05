/*
 * A Runnable bound to a panel and a device channel that performs one action chosen by mode. Modes
 * 0, 1 and the default open the piano picker or the tone editor. Mode 2 shows a popup with a
 * spinner and then either calls applyLiveSet(null) at once or fills a SysexBankReader with the
 * addresses to read and starts at page 0. The reader is used only when the slot's model is yamahaM
 * and the controller is not enabled, and only if matchVoices finds something for the device.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Typeface;
import android.view.Gravity;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

public final class RunnableAction implements Runnable {
    public final int mode;

    public final PianoPanelView owner;

    public final int channel;

    public RunnableAction(PianoPanelView owner, int channel, int mode) {
        this.mode = mode;
        this.owner = owner;
        this.channel = channel;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0 -> {
                PianoPanelView owner = this.owner;
                int channel = this.channel;
                owner.showPianoPicker(channel, null);
            }
            case 1 -> {
                PianoPanelView owner = this.owner;
                int channel = this.channel;
                owner.showToneEditor(channel, null);
            }
            case 2 -> {
                PianoPanelView self = this.owner;
                int channel = this.channel;

                // The popup is stored on the panel as pendingDialog before its content is built,
                // so the panel holds the open overlay.
                self.pendingDialog = new PopupOverlay(self, false);
                Activity activity = self.activity;
                LinearLayout col = UiScale.createColumn(activity);
                col.setGravity(Gravity.CENTER_HORIZONTAL);
                col.setBackground(UiScale.createRoundedBackground(-134217729, 18));
                col.setPadding(UiScale.dp(28), UiScale.dp(28), UiScale.dp(28), UiScale.dp(28));

                ProgressBar bar = new ProgressBar(activity);
                col.addView(bar, new LinearLayout.LayoutParams(UiScale.dp(44), UiScale.dp(44)));

                // The title says the Live Set is being read from the keyboard.
                String caption = "正在从琴里读 Live Set…";
                TextView title = UiScale.createText(activity, caption, 17, -16777216, Typeface.BOLD);
                col.addView(title, UiScale.createMargins(-2, -2, 0f, 12f, 0f, 0f));

                TextView sub = UiScale.createText(activity, "", 16, -1724105661, Typeface.NORMAL);
                // The second line starts empty and is kept on the panel as titleView.
                self.titleView = sub;
                col.addView(sub, UiScale.createMargins(-2, -2, 0f, 12f, 0f, 0f));

                self.pendingDialog.view.addView(col, new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER));
                self.pendingDialog.show();

                LiveSetImporter importer = new LiveSetImporter(self, channel);
                PianoPairManager controller = self.controller;
                DeviceConfig slot = controller.slotFor(channel);
                // Any other model, or a controller that is already enabled, skips reading and
                // applies a null Live Set.
                if (slot.model != KeyboardModel.yamahaM || controller.enabled) {
                    importer.applyLiveSet(null);
                } else {
                    SysexBankReader reader = new SysexBankReader(controller, channel, importer);

                    ArrayList<Integer> keys = reader.keys;

                    Integer header = 0;
                    // The key list starts with a single 0.
                    keys.add(header);

                    for(int bank = 0; bank < 16; ++bank) {
                        // The next 16 keys are (bank | 0x10) << 8. For example, bank 3 gives
                        // 0x1300.
                        Integer newval = (bank | '\u0010') << 8;
                        keys.add(newval);
                    }

                    for(int bank = 0; bank < 16; ++bank) {
                        for(int page = 0; page < 16; ++page) {
                            // Then 256 keys (bank | 0x20) << 8 | page follow, for 273 keys in all.
                            // For example, bank 3 page 5 gives 0x2305.
                            Integer newval = (bank | ' ') << 8 | page;
                            keys.add(newval);
                        }
                    }

                    PianoPairManager manager = reader.host;
                    // With no matched voices the callback gets null and nothing is read.
                    if (((List<?>) manager.matchVoices(reader.deviceId).value).isEmpty()) {
                        reader.callback.applyLiveSet(null);
                    } else {
                        // enabled is set before the first read. While it stays true, a later mode
                        // 2 run takes the applyLiveSet(null) branch instead.
                        manager.enabled = true;
                        // The reader is wrapped in a StateAdapter as the manager's reloadCallback
                        // before page 0 is requested.
                        manager.reloadCallback = new StateAdapter(reader);
                        reader.readPage(0);
                    }
                }
            }
            default -> {
                PianoPanelView owner = this.owner;
                int channel = this.channel;
                // The default case repeats mode 1 and opens the tone editor.
                owner.showToneEditor(channel, null);
            }
        }
    }
}

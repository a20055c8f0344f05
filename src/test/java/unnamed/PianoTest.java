/*
 * Drives the piano-control features against FakePiano keyboards attached as MIDI devices. It
 * covers transposing every connected keyboard, sending and recognising voice buttons through bank
 * select and program change, reading Live Set names, and importing a voice panel config.
 * withKeyboard plugs in one keyboard before the activity starts and waits for its port. openPanel
 * opens the piano panel through the tool action. withText finds a shown label so a case can click
 * the row around it.
 */
package unnamed;

import static org.junit.Assert.*;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standins.FakePiano;

@RunWith(RobolectricTestRunner.class)
public class PianoTest {
    /**
     * The keyboard is handed back through the one-element array because the method already returns
     * the activity. The 7 reappears as the port id in the ports list.
     */
    static ScoreActivity withKeyboard(FakePiano[] piano, String name) {
        FakePiano.install(RuntimeEnvironment.getApplication());
        piano[0] = FakePiano.plugIn(7, name);
        ScoreActivity a = TestApp.start();
        // Waits up to 3 s for the session to pick up the plugged-in port; without it the activity
        // has no keyboard to send to.
        assertTrue(TestApp.idle(() -> !MidiDeviceManager.instance.session.ports.isEmpty(), 3000));
        return a;
    }

    /** The piano-control panel, open as from the "更多" grid. */
    static PianoPairManager openPanel(ScoreActivity a) {
        ScoreUtil.pianoTool.runAction(a);
        // Gives the panel 300 ms to build before its manager is used.
        TestApp.idle(() -> false, 300);
        return MidiDeviceManager.instance.synth;
    }

    /**
     * Depth-first search of the view tree that returns the first TextView whose whole text equals
     * the given one, or null when none does.
     */
    static View withText(View v, String text) {
        if (v instanceof TextView && ((TextView) v).getText().toString().equals(text)) return v;
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = withText(((ViewGroup) v).getChildAt(i), text);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test public void theTransposerSetsEveryConnectedKeyboard() {
        FakePiano[] modx = new FakePiano[1];
        ScoreActivity a = withKeyboard(modx, "Yamaha MODX M8");
        assertEquals("[7:1:Yamaha MODX M8]", MidiDeviceManager.instance.session.ports.toString());
        KeyboardPanel.getInstance(a).setLevel(2);
        // The exact bytes sent for level 2 are compared as spaced hex.
        assertEquals("F0 43 10 7F 1C 0D 00 00 02 00 00 42 F7", modx[0].sentHex());
        assertEquals(2, UiStyle.prefs.getInt("kbTranspose", 0));
        // With "自动移调" on, a keyboard plugged in later is sent the same key after 2 s.
        UiStyle.prefs.edit().putBoolean("autoKey2", true).apply();
        FakePiano later = FakePiano.plugIn(8, "KORG Pa1000");
        // Waits up to 4 s, which covers the 2 s delay before a keyboard plugged in later is sent
        // the key.
        assertTrue(TestApp.idle(() -> !later.received.isEmpty(), 4000));
        // The later keyboard is checked only for the same closing bytes as the level-2 message,
        // and the failure message shows what it did get.
        assertTrue(later.sentHex(), later.sentHex().contains("42 F7"));
    }

    @Test public void aVoiceButtonSendsItsBankAndProgramAndFollowsTheKeyboard() throws Exception {
        FakePiano[] psr = new FakePiano[1];
        ScoreActivity a = withKeyboard(psr, "Yamaha PSR-SX900");
        PianoPairManager piano = openPanel(a);
        DeviceConfig upper = piano.slotFor(0);
        // The model is picked from the device name.
        assertEquals(KeyboardModel.psr, upper.model);
        Marker grand = new Marker("钢琴", 104, 0, 0, "", ""), strings = new Marker("弦乐", 104, 0, 48, "", "");
        upper.tones.add(grand);
        upper.tones.add(strings);
        piano.sendItem(0, grand);
        // In standard MIDI, B0 00 68 and B0 20 00 are bank select MSB 104 and LSB 0 on channel 1,
        // and C0 00 is program 0. These match the grand piano button's numbers.
        assertTrue(psr[0].sentHex(), psr[0].sentHex().startsWith("B0 00 68 B0 20 00 C0 00"));
        // A voice chosen on the keyboard itself lights its button, once our own send is 2 s old.
        TestApp.idle(() -> false, 2200);
        // Same bank, but program 48, which matches the strings button rather than the grand piano.
        psr[0].emit(new byte[]{(byte) 0xB0, 0, 104, (byte) 0xB0, 32, 0, (byte) 0xC0, 48});
        TestApp.idle(() -> false, 100);
        // Once the incoming bytes have had 100 ms to be handled, the current button id is that of
        // strings.
        assertEquals(strings.key, upper.curId);
        // The PSR voice table ships with the app.
        List<ToneEntry> voices = piano.loadVoices();
        assertEquals("Acoustic Grand Piano", voices.get(0).name);
    }

    @Test public void aVoiceChosenOnTheKeyboardIsReadIntoTheButton() throws Exception {
        FakePiano[] psr = new FakePiano[1];
        ScoreActivity a = withKeyboard(psr, "Yamaha PSR-SX900");
        PianoPairManager piano = openPanel(a);
        PianoPanelView panel = (PianoPanelView) piano.listeners.get(0);
        Marker draft = new Marker();
        int[] kind = {0};
        // "从琴上读取" in the button editor listens to the keyboard until a voice is chosen there.
        new PatchSelectTask(panel, 0, draft, kind, 1).run();
        psr[0].emit(new byte[]{(byte) 0xB0, 0, 104, (byte) 0xB0, 32, 3, (byte) 0xC0, 48});
        // Waits up to 2 s until the program number 48 lands in lineNo.
        assertTrue(TestApp.idle(() -> draft.lineNo == 48, 2000));
        // The bank MSB 104 fills startBar and the LSB 3 fills endBar.
        assertEquals(104, draft.startBar);
        assertEquals(3, draft.endBar);
        // The message shows program 48 as voice 49, counting from one.
        assertEquals("读到了：通道1 音色 49", piano.message);
    }

    @Test public void liveSetNamesAreReadFromTheKeyboard() throws Exception {
        FakePiano[] modx = new FakePiano[1];
        ScoreActivity a = withKeyboard(modx, "Yamaha MODX M8");
        PianoPairManager piano = openPanel(a);
        PianoPanelView panel = (PianoPanelView) piano.listeners.get(0);
        assertEquals(KeyboardModel.yamahaM, piano.slotFor(0).model);
        // Names are keyed by the numbers the fake keyboard answers to. Entries for slots 0 to 2
        // give three Live Set cells.
        modx[0].names.put(0, "Live");
        modx[0].names.put(0x10 << 8, "Songs");
        for (int slot = 0; slot < 3; slot++) modx[0].names.put(0x20 << 8 | slot, "Pad " + slot);
        // Starts reading Live Sets for slot 0. The read can take long, so its result label is
        // awaited for up to 20 s.
        new RunnableAction(panel, 0, 2).run();
        assertTrue(TestApp.idle(() -> withText(panel.getRootView(), "读到 3 个 Live Set 格子（库「Live」）") != null, 20000));
        View replace = withText(panel.getRootView(), "换掉" + piano.slotLabel(0) + "现在的按钮");
        while (!replace.hasOnClickListeners()) replace = (View) replace.getParent();
        replace.performClick();
        TestApp.idle(() -> false, 300);
        List<Marker> tones = piano.slotFor(0).tones;
        // Replacing the slot's buttons leaves exactly the three cells read, in slot order.
        assertEquals(3, tones.size());
        assertEquals("Pad 2", tones.get(2).title);
        assertEquals(62, tones.get(2).startBar);
        assertEquals(2, tones.get(2).lineNo);
        // A keyboard that does not answer gets the wiring hint.
        modx[0].names.clear();
        // With no names to answer, the same read must end with the not-found text.
        new RunnableAction(panel, 0, 2).run();
        assertTrue(TestApp.idle(() -> withText(panel.getRootView(), "没读到 Live Set") != null, 20000));
    }

    @Test public void aVoicePanelConfigIsImported() throws Exception {
        FakePiano[] psr = new FakePiano[1];
        ScoreActivity a = withKeyboard(psr, "Yamaha PSR-SX900");
        PianoPairManager piano = openPanel(a);
        PianoPanelView panel = (PianoPanelView) piano.listeners.get(0);
        // One voice in upper and none in lower, both on the psr model.
        String json = "{\"upper\":{\"title\":\"上琴\",\"model\":\"psr\",\"items\":[{\"id\":\"a\",\"name\":\"Strings\",\"msb\":104,\"lsb\":0,\"pc\":49}]},"
                + "\"lower\":{\"title\":\"下琴\",\"model\":\"psr\",\"items\":[]}}";
        // Settings → "导入音色面板配置" picks a file; its text comes back to the settings sheet.
        PianoPanelView.showSettings(panel);
        TestApp.idle(() -> false, 300);
        View importRow = withText(panel.getRootView(), "导入音色面板配置（config.json）");
        while (!importRow.hasOnClickListeners()) importRow = (View) importRow.getParent();
        importRow.performClick();
        // Clicking the row leaves a callback waiting for a picked file. Calling it directly
        // delivers the file's text as the picker would.
        ResultCallback picked = KeyFilePickerFragment.pendingCallback;
        picked.onResult(json, true);
        TestApp.idle(() -> false, 300);
        View replace = withText(panel.getRootView(), "全部换成导入的（连琴的设置）");
        while (!replace.hasOnClickListeners()) replace = (View) replace.getParent();
        replace.performClick();
        TestApp.idle(() -> false, 300);
        assertEquals(1, piano.slotFor(0).tones.size());
        assertEquals("Strings", piano.slotFor(0).tones.get(0).title);
        // A good import leaves pageTitle empty; it is where the settings sheet shows notes.
        assertEquals("", panel.pageTitle);
        // A file that is not a config leaves a note on the settings page.
        picked.onResult("[1,2]", true);
        assertEquals("这个文件不是音色面板的 config.json", panel.pageTitle);
    }
}

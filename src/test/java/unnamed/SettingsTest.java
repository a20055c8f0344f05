/*
 * Walks the settings pages of the song panel and the licence wall. texts collects every TextView's
 * text in a depth-first walk, and shown joins them with |, so a page's content can be checked by
 * substring. The first case switches the panel through numbered modes and checks each page's
 * label, the help pictures and a metronome switch. The second feeds a made-up code to the
 * activation dialog and checks the copied machine code.
 */
package unnamed;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class SettingsTest {
    static void texts(View v, ArrayList<String> out) {
        if (v instanceof TextView) out.add(((TextView) v).getText().toString());
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) texts(((ViewGroup) v).getChildAt(i), out);
    }

    static String shown(View v) {
        ArrayList<String> out = new ArrayList<>();
        texts(v, out);
        return String.join("|", out);
    }

    @Test public void theMoreGridLeadsToEverySettingsPage() {
        ScoreActivity a = TestApp.start();
        a.openSongPanel(2, "");
        ScorePanelView panel = a.songPanel;
        assertTrue(shown(panel).contains("标注"));
        // Each pair is a panel mode number and text that page must show.
        String[][] pages = {{"4", "节拍器"}, {"6", "跟谱"}, {"7", "开始和结束"}, {"8", "谱库"}, {"9", "把调印在谱子上"},
                {"11", "乐手看谱器"}, {"13", "月度会员"}, {"14", "机器码"}};
        for (String[] p : pages) {
            panel.switchMode(Integer.parseInt(p[0]));
            // The membership page lays itself out first.
            assertTrue(p[0], TestApp.idle(() -> shown(panel).contains(p[1]), 2000));
        }
        // The help page shows its five pictures, each with its caption.
        panel.switchMode(10);
        // split with limit -1 keeps a trailing empty piece, so pieces minus one counts every 示意图,
        // even one at the very end. For example, "a示意图" gives ["a", ""], which is one match.
        assertEquals(5, shown(panel).split("示意图", -1).length - 1);
        // A switch on the metronome page changes the metronome and is kept.
        panel.switchMode(4);
        boolean on = a.tempo.metronomeOn;
        new ToggleCallback(panel, a.tempo, 0).onChanged(!on);
        assertEquals(!on, a.tempo.metronomeOn);
        // The old value is the default, so this fails if the preference was never written.
        assertEquals(!on, UiStyle.prefs.getBoolean("metroOn", on));
    }

    @Test public void theLicenceWallRefusesAForgedCode() {
        ScoreActivity a = TestApp.start();
        // The wall is found by its tag among the activity's content views.
        ActivationView wall = (ActivationView) ((ViewGroup) a.findViewById(android.R.id.content)).findViewWithTag("shop.wall");
        assertFalse(ShopLicense.isUsable());
        assertTrue(shown(wall).contains("安装包不是官方版本"));
        wall.showActivationDialog();
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        EditText input = new EditText(a);
        input.setText("1234567890.AAAA");
        // Clicking OK with the forged code marks the wall in error and stores nothing under lic.
        new ActivationClickListener(dialog, input, wall).onClick(null);
        assertTrue(wall.error);
        assertNull(ShopLicense.prefs.getString("lic", null));
        assertFalse(ShopLicense.isUsable());
        // The machine code goes to the clipboard for the customer service.
        ActivationView.copyCode(a, false);
        ClipboardManager cm = (ClipboardManager) a.getSystemService(Context.CLIPBOARD_SERVICE);
        assertEquals(ShopLicense.deviceId, cm.getPrimaryClip().getItemAt(0).getText().toString());
        // Four groups of four characters, using capitals and the digits 2 to 9 only.
        assertTrue(ShopLicense.deviceId.matches("[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}-[A-Z2-9]{4}"));
    }
}

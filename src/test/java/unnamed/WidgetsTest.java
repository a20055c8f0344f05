/*
 * Robolectric tests for two custom widgets. The first checks that a settings page's switch row
 * flips the switch's own state and reports each new value to its listener. The second checks that
 * a tap landing between toolbar buttons is sent to the closest clickable child, and that a row
 * with no clickable child does not consume the touch. find walks a view tree so the first test can
 * reach the switch built inside the page.
 */
package unnamed;

import static org.junit.Assert.*;

import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.LinearLayout;

import cn.torrolix.yueshou.android.ScoreActivity;
import cn.torrolix.yueshou.android.TestApp;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class WidgetsTest {

    /**
     * Searches depth first, with children in index order, so the first match in that order wins.
     * Returns null when neither the view nor any descendant is an instance of the type.
     */
    static View find(View v, Class<?> type) {
        if (type.isInstance(v)) return v;
        if (v instanceof android.view.ViewGroup) {
            for (int i = 0; i < ((android.view.ViewGroup) v).getChildCount(); i++) {
                View f = find(((android.view.ViewGroup) v).getChildAt(i), type);
                if (f != null) return f;
            }
        }
        return null;
    }

    @Test public void aSettingsSwitchTellsItsListener() {
        ScoreActivity a = TestApp.start();
        SettingsPageView page = new SettingsPageView(a);
        // A one-element array lets the lambda store the value the listener receives.
        boolean[] value = {false};
        page.addHeader("印调、印下一首");
        page.addSwitchRow("把调印在谱子上", false, on -> value[0] = on);
        SwitchView toggle = (SwitchView) find(page, SwitchView.class);
        toggle.performClick();
        // After the first click, both the switch's own flag and the value passed to the listener
        // must be true. The second click must turn both back to false.
        assertTrue(toggle.checked && value[0]);
        toggle.performClick();
        assertFalse(toggle.checked || value[0]);
    }

    @Test public void aTapBesideAToolbarButtonPressesTheNearestOne() {
        ScoreActivity a = TestApp.start();
        LinearLayout row = new LinearLayout(a);
        View left = new View(a), right = new View(a), plain = new View(a);
        int[] clicks = new int[2];
        left.setOnClickListener(v -> clicks[0]++);
        right.setOnClickListener(v -> clicks[1]++);
        row.addView(left, new LinearLayout.LayoutParams(40, 40));
        row.addView(plain, new LinearLayout.LayoutParams(100, 40));
        row.addView(right, new LinearLayout.LayoutParams(40, 40));
        // With the row at exactly 180 by 40, the children sit at x 0–40 (left), 40–140 (plain, no
        // listener) and 140–180 (right).
        row.measure(View.MeasureSpec.makeMeasureSpec(180, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(40, View.MeasureSpec.EXACTLY));
        row.layout(0, 0, 180, 40);
        ClickNearestListener listener = new ClickNearestListener(row);
        long t = SystemClock.uptimeMillis();
        // x 120 is inside the plain view. It is 80 from left's right edge at 40 and 20 from
        // right's left edge at 140, so both DOWN and UP must be consumed and right must be clicked
        // once, giving {0, 1}.
        assertTrue(listener.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 120, 20, 0)));
        assertTrue(listener.onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 120, 20, 0)));
        assertArrayEquals(new int[]{0, 1}, clicks);
        // Without a clickable child the touch is not taken.
        assertFalse(new ClickNearestListener(new LinearLayout(a)).onTouch(row, MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0)));
    }
}

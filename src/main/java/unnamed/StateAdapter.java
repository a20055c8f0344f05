/*
 * Adapts one object to three callback interfaces, and reads target as a different type in each
 * method: a DeviceRegistry in isActive, a PianoPanelView in onResult and an icon name string in
 * drawIcon. Only the method that matches the stored type can run without a ClassCastException.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;

public final class StateAdapter implements IconDrawer, ResultCallback, Actionable {
    public final Object target;

    public StateAdapter(Object target) {
        this.target = target;
    }

    @Override
    public final boolean isActive() {
        // Reads autoKey2 from the DeviceRegistry preferences; when absent it is false.
        return ((DeviceRegistry) target).getPrefs().getBoolean("autoKey2", false);
    }

    @Override
    public final void onResult(String name, boolean ok) {
        PianoPanelView a = (PianoPanelView) target;
        // A failed export shows the failure text with the second flag set to true.
        a.controller.showMessage(ok ? "导出好了" : "没导出成功", !ok);
    }

    @Override
    public final void drawIcon(Canvas resid, float maxWidth, float color, Paint x) {
        String r = (String) target;
        IconDrawable icon = new IconDrawable(r, 24f, Color.BLACK);
        float iconSize = UiStyle.dp(24f);
        // maxWidth and color serve as the drawing area's width and height, and the icon is centred
        // in it. For example, width 100 and height 60 with a 24-px icon give bounds 38,18 to
        // 62,42.
        icon.setBounds(Math.round((maxWidth - iconSize) / 2f), Math.round((color - iconSize) / 2f),
                Math.round((maxWidth + iconSize) / 2f), Math.round((color + iconSize) / 2f));
        icon.draw(resid);
    }
}

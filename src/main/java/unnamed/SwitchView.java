/*
 * Draws one of two small controls chosen by the constructor, with fraction as the value onDraw
 * reads. Dot mode paints a circle in a parsed color string whose diameter is fraction in dp,
 * ringed in black when checked. Toggle mode sizes itself to 62 by 28 dp, hands clicks to
 * ActionClickListener2, and paints a pill track blended from grey to green by fraction with a
 * shadowed white knob sliding along it.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;
import android.widget.LinearLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class SwitchView extends View {
    public static final int MODE_DOT = 0, MODE_TOGGLE = 1;
    public final int mode;
    public boolean checked;
    public float fraction;
    public Object colorName; // color string in dot mode
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public SwitchView(ScoreActivity c, float fraction, String colorName, boolean checked) {
        super(c); mode = MODE_DOT;
        this.fraction = fraction;
        this.colorName = colorName;
        this.checked = checked;
    }

    public SwitchView(Context c, boolean on) {
        super(c); mode = MODE_TOGGLE;
        checked = on;
        fraction = on ? 1f : 0f;
        setLayoutParams(new LinearLayout.LayoutParams(UiStyle.dp(62), UiStyle.dp(28)));
        setOnClickListener(new ActionClickListener2(this, 6));
    }

    @Override public final void onDraw(Canvas c) {
        Paint p = paint;
        switch (mode) {
        case MODE_DOT: {
            float w = getWidth(), h = getHeight(), cx = w / 2f, cy = h / 2f;
            // fraction is the diameter in dp, e.g. 10 at density 2 gives a radius of 10 px.
            float r = fraction * UiStyle.density / 2f;
            p.setStyle(Paint.Style.FILL);
            p.setColor(DrawingStorage.parseColor((String) colorName));
            c.drawCircle(cx, cy, r, p);
            if (checked) {
                p.setStyle(Paint.Style.STROKE);
                p.setStrokeWidth(3f * UiStyle.density);
                p.setColor(0xFF000000);
                // A 3 dp stroke centred 1.5 dp outside r spans from r to r plus 3 dp, so the ring
                // sits just outside the fill.
                c.drawCircle(cx, cy, r + 1.5f * UiStyle.density, p);
            }
            break;
        }
        case MODE_TOGGLE: {
            float w = getWidth(), h = getHeight();
            p.setColor(UiStyle.blendColors(0x40787880, 0xFF34C759, fraction));
            c.drawRoundRect(new RectF(0, 0, w, h), h / 2f, h / 2f, p);
            // E.g. h 56 px and w 124 px at density 2 give a knob 73.2 by 48 px and a track of 42.8
            // px, so the knob's left edge moves from 4 px at fraction 0 to 46.8 px at 1, leaving a
            // 2 dp inset on both sides.
            float knobWidth = h * 1.45f - 4f * UiStyle.density;
            float knobHeight = h - 4f * UiStyle.density;
            float track = w - knobWidth - 4f * UiStyle.density;
            float knobLeft = 2f * UiStyle.density + track * fraction;
            p.setColor(0x22000000);
            // The shadow is drawn first, 0.6 dp lower, so the white knob painted next covers all
            // but a thin lower edge.
            c.drawRoundRect(new RectF(knobLeft, 2.6f * UiStyle.density, knobLeft + knobWidth,
                    2.6f * UiStyle.density + knobHeight), knobHeight / 2f, knobHeight / 2f, p);
            p.setColor(0xFFFFFFFF);
            c.drawRoundRect(new RectF(knobLeft, 2f * UiStyle.density, knobLeft + knobWidth,
                    2f * UiStyle.density + knobHeight), knobHeight / 2f, knobHeight / 2f, p);
            break;
        }
        }
    }
}

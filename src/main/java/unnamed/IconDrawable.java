/*
 * Draws a single glyph from the icon typeface, centred in its bounds. The constructor resolves the
 * glyph and colour once. draw only sets the text size from the current bounds, so the drawable
 * scales to any bounds while its intrinsic size stays the dp size times density.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.ColorFilter;
import android.graphics.Paint;
import android.graphics.PixelFormat;
import android.graphics.Rect;
import android.graphics.drawable.Drawable;

// 用图标字体画一个字形的 Drawable
public final class IconDrawable extends Drawable {

    public final int size;

    public final String glyph;

    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.SUBPIXEL_TEXT_FLAG);

    // name 先查图标表，查不到时按十六进制码点解析
    public IconDrawable(String name, float sizeDp, int color) {
        Integer cp = (Integer) UiStyle.iconCodepoints.get(name);
        // The lookup order is the name table first, then the name parsed as hexadecimal, then
        // 0xE8FD. For example, "e5cd" missing from the table becomes code point 0xE5CD, and a
        // non-hex name keeps 0xE8FD.
        int cpInt = cp != null ? cp.intValue() : 0xE8FD;
        if (cp == null) {
            try {
                cpInt = Integer.parseInt(name, 16);
            } catch (Throwable ignored) {}
        }
        this.glyph = new String(Character.toChars(cpInt));
        // The size is never below 1 px. For example, 24 dp at density 2.0 gives 48.
        this.size = Math.max(1, Math.round(sizeDp * UiStyle.density));
        paint.setTypeface(UiStyle.iconTypeface);
        paint.setColor(color);
        // Centre alignment makes the x passed to drawText the glyph's horizontal centre.
        paint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public void draw(Canvas canvas) {
        Rect b = getBounds();
        // 字号取边界的短边，基线放在中心下方半个字号处
        float ts = Math.min(b.width(), b.height());
        paint.setTextSize(ts);
        canvas.drawText(glyph, b.exactCenterX(), b.exactCenterY() + ts / 2f, paint);
    }

    @Override
    public int getIntrinsicWidth() { return size; }

    @Override
    public int getIntrinsicHeight() { return size; }

    @Override
    public void setAlpha(int a) { paint.setAlpha(a); }

    @Override
    public void setColorFilter(ColorFilter f) { paint.setColorFilter(f); }

    @SuppressWarnings("deprecation")
    @Override
    public int getOpacity() { return PixelFormat.TRANSLUCENT; }
}

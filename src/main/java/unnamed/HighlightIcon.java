/*
 * Draws a pen preview icon inside a 28 by 36 dp box centred in the given size: a round-capped
 * diagonal stroke in the pen's colour at 0.6 alpha, plus, when highlighted, three small ovals
 * along the bottom. The target must be a PenStyle.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;

public final class HighlightIcon implements IconDrawer {
    public final Object target;
    public final boolean highlighted;

    public HighlightIcon(Object target, boolean highlighted) {
        this.target = target;
        this.highlighted = highlighted;
    }

    @Override
    public final void drawIcon(Canvas canvas, float width, float height, Paint paint) {
        PenStyle pen = (PenStyle) this.target;
        float density = UiStyle.density;
        float left = (width - 28.0F * density) / 2.0F;
        float top = (height - 36.0F * density) / 2.0F;
        if (this.highlighted) {
            paint.setColor(0x993C3C43);
            // The ovals are drawn before the style is set to STROKE, so they use whatever style
            // the paint arrives with.
            for (int i = 0; i < 3; i++) {
                canvas.drawOval(new RectF(left + (6.0F + i * 6.5F) * density, top + 30.5F * density, left + (10.5F + i * 6.5F) * density, top + 35.0F * density), paint);
            }
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        // The stroke is the pen width times 0.5 for markers or 1.2 otherwise, clamped to 2.5–12
        // and then scaled by density; for example, a non-marker pen of width 4 gives 4.8.
        paint.setStrokeWidth(Math.max(2.5F, Math.min(12.0F, pen.width * (pen.isMarker() ? 0.5F : 1.2F))) * density);
        paint.setColor(pen.getColorWithAlpha(0.6F));
        canvas.drawLine(left + 5.0F * density, top + 23.0F * density, left + 23.0F * density, top + 5.0F * density, paint);
    }
}

/*
 * Draws a rounded track filled from the bottom in proportion to value out of 127, with the number
 * near the top and a label and sub-label under the track. Vertical drags on the track set the
 * value, and the listener fires only when the clamped value actually changes. The content
 * description is rewritten with each new value.
 */
package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

/**
 * 音量滑条：竖向拖动在 0–127 之间改值，值变了就回调。
 */
public final class VolumeSlider extends View {
    public float downY;
    public boolean pressed;
    public int dragStartValue = -1;
    /**
     * A flag of 1 is ANTI_ALIAS_FLAG, used by both paints.
     */
    public final Paint barPaint = new Paint(1);
    public final Paint textPaint = new Paint(1);
    public final String label;
    public final String subLabel;
    public int value;
    public final IntConsumer listener;

    public VolumeSlider(Activity activity, String str, String str2, int i2, IntConsumer intConsumer) {
        super(activity);
        label = str;
        subLabel = str2;
        value = i2;
        listener = intConsumer;
        textPaint.setTextAlign(Paint.Align.CENTER);
        setMinimumHeight(UiScale.dp(180.0f));
        setContentDescription(str + " 音量 " + i2);
    }

    public final void drawFitted(Canvas canvas, String str, float f, float f2, float f3, float f4) {
        Paint paint = textPaint;
        // Oversized text is shrunk to fit, but never below 60% of its size, so very long text can
        // still overflow; for example, size 12 measuring 150 px in a 100 px width is scaled by
        // about 0.67.
        paint.setTextSize(f3 * UiScale.scale);
        float measureText = paint.measureText(str);
        if (measureText > f4) {
            paint.setTextSize((f3 * UiScale.scale) * Math.max(0.6f, f4 / measureText));
        }
        // The ascent is negative, so subtracting it makes y the top of the text rather than its
        // baseline.
        canvas.drawText(str, f, f2 - paint.getFontMetrics().ascent, paint);
    }

    public final float barHeight() {
        // The bottom 35 dp are kept for the two labels; the minimum of 1 keeps the drag arithmetic
        // from dividing by zero.
        return Math.max(1.0f, getHeight() - 35.0f * UiScale.scale);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float width = getWidth();
        float h = barHeight();
        float dp = 12.0f * UiScale.scale;
        this.barPaint.setColor(0x1F767680);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, width, h), dp, dp, this.barPaint);
        // Fill height is proportional to the value: 127 fills the whole track and 64 fills about
        // half.
        float f = (this.value * h) / 127.0f;
        if (f > 0.0f) {
            this.barPaint.setColor(UiScale.withAlpha(0xFF007AFF, this.pressed ? 0.95f : 0.7f));
            // The corner radius is at most half the fill height, so a short fill still draws as a
            // proper rounded bar.
            float min = Math.min(dp, f / 2.0f);
            canvas.drawRoundRect(new RectF(0.0f, h - f, width, h), min, min, this.barPaint);
        }
        Paint paint = this.textPaint;
        paint.setTypeface(UiScale.boldTypeface);
        paint.setTextSize(UiScale.scale * (width < 44.0f * UiScale.scale ? 13.0f : 17.0f));
        // -1 is white and -16777216 is black; white is used only above 115, when the fill nearly
        // reaches the number at the top.
        paint.setColor(this.value > 115 ? -1 : -16777216);
        // Tabular figures keep digit widths steady as the value changes; the setting is cleared
        // again before the labels are drawn.
        paint.setFontFeatureSettings("tnum");
        canvas.drawText(this.value + "", width / 2.0f, 8.0f * UiScale.scale - paint.getFontMetrics().ascent, paint);
        paint.setFontFeatureSettings(null);
        paint.setTypeface(UiScale.mediumTypeface);
        paint.setColor(-16777216);
        drawFitted(canvas, this.label, width / 2.0f, h + 4.0f * UiScale.scale, 12.0f, width);
        paint.setTypeface(UiScale.regularTypeface);
        paint.setColor(0x993C3C43);
        drawFitted(canvas, this.subLabel, width / 2.0f, h + 22.0f * UiScale.scale, 10.0f, width);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent motionEvent) {
        int actionMasked = motionEvent.getActionMasked();
        // 0 is ACTION_DOWN; a touch below the track, on the labels, is declined so this view never
        // starts a drag there.
        if (actionMasked == 0) {
            if (motionEvent.getY() > barHeight()) {
                return false;
            }
            // The parent is asked not to intercept, so a scrolling container does not take over
            // the vertical drag.
            getParent().requestDisallowInterceptTouchEvent(true);
            this.dragStartValue = this.value;
            this.downY = motionEvent.getY();
            this.pressed = true;
            invalidate();
            return true;
        } else if (actionMasked != 1 && actionMasked != 3) {
            if (actionMasked != 2) {
                return false;
            }
            int i2 = this.dragStartValue;
            // A move without an accepted down, shown by -1, is ignored.
            if (i2 < 0) {
                return false;
            }
            // Dragging up raises the value: the change is the drag distance as a fraction of the
            // track, times 127 and 1.2, clamped to 0–127; for example, on a 200 px track, dragging
            // up 50 px from 60 gives 60 + round(38.1) = 98.
            int max = Math.max(0, Math.min(127, i2 - Math.round((motionEvent.getY() - this.downY) / barHeight() * 127.0f * 1.2f)));
            if (max != this.value) {
                this.value = max;
                setContentDescription(this.label + " 音量 " + max);
                invalidate();
                this.listener.accept(max);
            }
            return true;
        } else {
            // Resetting to -1 makes any later moves be ignored until the next accepted down.
            this.dragStartValue = -1;
            this.pressed = false;
            invalidate();
            return true;
        }
    }
}

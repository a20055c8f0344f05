/*
 * Draws a pill-shaped track with a white sliding thumb over equal-width label cells, and picks a
 * segment when the finger lifts. selected changes at once, while position animates from its
 * current value to the new index through ValueAnimatorUpdater kind 2. That updater calls
 * invalidate, so onDraw draws the thumb at the in-between position. onChange runs right after the
 * animation starts.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.DecelerateInterpolator;
import android.widget.LinearLayout;

// 滑块分段控件
public final class SegmentedControl2 extends View {

    public static final int INITIAL = 0;

    public final String[] labels;

    // 标签字号（dp）
    public float textSizeDp = 13;

    public final Paint fillPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    /**
     * The label at this index is drawn with the medium typeface, and the others with the regular
     * one.
     */
    public int selected;

    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // 滑块所在的分段位置，动画期间取中间值
    public float position;

    public Runnable onChange;

    public SegmentedControl2(Context context, String[] labels, int initial) {
        super(context);
        this.labels = labels;
        selected = initial;
        position = initial;
        // The control fills its parent's width with a fixed height of 36 dp.
        setLayoutParams(new LinearLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT, UiStyle.dp(36)));
        textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float w = getWidth();
        float h = getHeight();
        Paint p = fillPaint;
        p.setColor(527857280);
        RectF track = new RectF(0, 0, w, h);
        // A corner radius of half the height gives the track fully rounded ends.
        canvas.drawRoundRect(track, h / 2f, h / 2f, p);
        String[] ls = labels;
        float cellW = w / (float) ls.length;
        float pad = 2.5f * UiStyle.density;
        // The thumb's left edge follows position in cell units. For example, a width of 300 with 3
        // labels gives cells of 100, so position 1.5 puts the thumb at 150 plus padding.
        float cx = cellW * position;
        p.setColor(335544320);
        float left = cx + pad;
        float right = cx + cellW - pad;
        float bottom = h - pad;
        // Half the inner height as radius makes the thumb pill-shaped as well.
        float rr = (h - pad * 2f) / 2f;
        // 滑块下方错开 1dp 的阴影
        RectF shadow = new RectF(left, UiStyle.density + pad, right, UiStyle.density + bottom);
        canvas.drawRoundRect(shadow, rr, rr, p);
        p.setColor(Color.WHITE);
        RectF cell = new RectF(left, pad, right, bottom);
        canvas.drawRoundRect(cell, rr, rr, p);
        Paint tp = textPaint;
        tp.setTextSize(textSizeDp * UiStyle.density);
        for (int i = 0; i < ls.length; i++) {
            Typeface tf = (i == selected ? UiStyle.mediumTypeface : UiStyle.regularTypeface);
            tp.setTypeface(tf);
            tp.setColor(Color.BLACK);
            Paint.FontMetrics fm = tp.getFontMetrics();
            // Subtracting half of ascent plus descent from the middle centres the text vertically
            // in the cell.
            canvas.drawText(ls[i], (float) i * cellW + cellW / 2f, h / 2f - (fm.ascent + fm.descent) / 2f, tp);
        }
    }

    @SuppressLint({"AppCompatCustomView", "ClickableViewAccessibility"})
    @Override
    public final boolean onTouchEvent(MotionEvent e) {
        if (e.getAction() == MotionEvent.ACTION_DOWN) {
            // The parent is told not to intercept, so a scrolling container does not take the
            // gesture. Returning true keeps the view receiving events up to the lift.
            getParent().requestDisallowInterceptTouchEvent(true);
            return true;
        }
        if (e.getAction() == MotionEvent.ACTION_UP) {
            // The lift position maps to a cell and is clamped into range. For example, at width
            // 300 with 3 labels, x = 250 gives 2.5, which becomes 2, and x = -10 gives index 0.
            int idx = (int) (e.getX() / (float) getWidth() * (float) labels.length);
            String[] ls = labels;
            idx = Math.max(0, Math.min(ls.length - 1, idx));
            // Tapping the segment that is already selected does nothing and does not call
            // onChange.
            if (idx != selected) {
                selected = idx;
                ValueAnimator a = ValueAnimator.ofFloat(position, idx);
                a.setDuration(200);
                a.setInterpolator(new DecelerateInterpolator());
                a.addUpdateListener(new ValueAnimatorUpdater(2, this));
                a.start();
                if (onChange != null) {
                    onChange.run();
                }
            }
        }
        // Every event is consumed, and move and cancel events change nothing.
        return true;
    }
}

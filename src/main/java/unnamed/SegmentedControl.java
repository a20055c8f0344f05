package unnamed;

import android.app.Activity;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

import java.util.function.IntConsumer;

/**
 * Pill-shaped selector with equal-width segments. labels must not be empty, because the segment
 * width divides by their count.
 */
public final class SegmentedControl extends View {
    public final Paint activePaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint textPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final String[] labels;
    public int selectedIndex;
    public final IntConsumer onSelect;

    public SegmentedControl(Activity activity, String[] labels, int selected, IntConsumer onSelect) {
        super(activity);
        this.labels = labels;
        this.selectedIndex = selected;
        this.onSelect = onSelect;
        this.textPaint.setTextAlign(Paint.Align.CENTER);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // A width of 300 with 3 labels gives segments 100 wide.
        float segmentWidth = ((float) getWidth()) / ((float) this.labels.length);
        float inset = UiScale.scale * 2.5f;
        float indicatorRadius = (((float) getHeight()) - inset * 2.0f) / 2.0f;
        this.activePaint.setColor(527857280);
        canvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), ((float) getHeight()) / 2.0f, ((float) getHeight()) / 2.0f, this.activePaint);
        this.activePaint.setColor(-1);
        // The indicator is inset on all sides: index 1 with 100-wide segments and an inset of 5
        // spans 105 to 195.
        float indicatorLeft = inset + (((float) this.selectedIndex) * segmentWidth);
        canvas.drawRoundRect(new RectF(indicatorLeft, inset, (((float) this.selectedIndex) * segmentWidth + segmentWidth) - inset, ((float) getHeight()) - inset), indicatorRadius, indicatorRadius, this.activePaint);
        this.textPaint.setTextSize(13.0f * UiScale.scale);
        for (int i = 0; i < this.labels.length; i++) {
            this.textPaint.setTypeface(i == this.selectedIndex ? UiScale.mediumTypeface : UiScale.regularTypeface);
            this.textPaint.setColor(-16777216);
            Paint.FontMetrics metrics = this.textPaint.getFontMetrics();
            // Subtracting half of ascent plus descent centres the glyphs vertically around the
            // middle of the view.
            canvas.drawText(this.labels[i], (((float) i) * segmentWidth) + (segmentWidth / 2.0f), (((float) getHeight()) / 2.0f) - ((metrics.ascent + metrics.descent) / 2.0f), this.textPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Only ACTION_UP selects. Every event is consumed so that the up event actually arrives
        // here.
        if (event.getAction() == 1) {
            // Maps x to a segment and clamps it, so a release outside the view picks the first or
            // last segment.
            int newIndex = Math.max(0, Math.min(this.labels.length - 1, (int) ((event.getX() / ((float) getWidth())) * ((float) this.labels.length))));
            // The callback fires only when the selection actually changes.
            if (newIndex != this.selectedIndex) {
                this.selectedIndex = newIndex;
                invalidate();
                this.onSelect.accept(newIndex);
            }
        }
        return true;
    }
}

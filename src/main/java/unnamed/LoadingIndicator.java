/*
 * Draws one TextAnnotation centred in the view through its own MarkRenderer, in a box 26 dp tall.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

/**
 * 在视图正中画一个标记。
 */
public final class LoadingIndicator extends View {
    public final MarkRenderer helper;
    public final TextAnnotation mark;

    public LoadingIndicator(ScoreActivity activity, TextAnnotation textAnnotation) {
        super(activity);
        this.helper = new MarkRenderer();
        this.mark = textAnnotation;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        float density = UiStyle.density;
        // The box width is 26 dp times getMarkScale, so a factor of 2 gives a box 52 dp wide while
        // the height stays at 26 dp.
        float scale = MarkRenderer.getMarkScale(this.mark) * (26.0F * density);
        this.helper.drawMark(canvas, this.mark, new RectF(((float) this.getWidth() - scale) / 2.0F, ((float) this.getHeight() - 26.0F * density) / 2.0F, ((float) this.getWidth() + scale) / 2.0F, ((float) this.getHeight() + 26.0F * density) / 2.0F));
    }
}

package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.view.View;

/**
 * Tool button that draws its icon through an IconDrawer. The highlight fill is drawn first so the
 * icon sits on top of it.
 */
public final class ToolIconView extends View {
    public boolean highlighted;
    public final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final IconDrawer iconDrawer;

    public ToolIconView(Context context, IconDrawer iconDrawer) {
        super(context);
        this.iconDrawer = iconDrawer;
    }

    @Override
    public final void onDraw(Canvas canvas) {
        if (this.highlighted) {
            this.paint.setStyle(Paint.Style.FILL);
            this.paint.setColor(UiStyle.withAlpha(-16745729, 0.18f));
            canvas.drawRoundRect(new RectF(0.0f, 0.0f, (float) getWidth(), (float) getHeight()), UiStyle.density * 9.0f, UiStyle.density * 9.0f, this.paint);
        }
        // The paint is shared with the highlight pass, so style, colour and cap are reset before
        // every icon draw.
        this.paint.setStyle(Paint.Style.FILL);
        this.paint.setColor(-16777216);
        this.paint.setStrokeCap(Paint.Cap.BUTT);
        this.iconDrawer.drawIcon(canvas, (float) getWidth(), (float) getHeight(), this.paint);
    }
}

package unnamed;

import android.graphics.Canvas;
import android.graphics.Paint;

public interface IconDrawer {
    /**
     * Draws into a width by height box using the caller's paint, which the caller may have preset.
     */
    void drawIcon(Canvas canvas, float width, float height, Paint paint);
}

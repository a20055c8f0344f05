/*
 * Draws a vertical stack of page slices, each a band of a bitmap scaled into a layout rect, and
 * scrolls them by drag, fling and animated jumps. pageBounds, pageRanges and pageBitmaps are
 * parallel lists indexed by page, so they must hold the same count; onDraw and toViewRect read
 * them together. Drags move through setScrollOffset, which redraws, notifies scrollListener and
 * keeps the scrollbar thumb visible briefly. Animated moves go through animateScrollTo, which
 * first cancels any running animation or fling. Stored annotation strokes are drawn over each
 * visible page when a storage directory is set.
 */
package unnamed;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.view.MotionEvent;
import android.view.View;

public final class PageScrollView extends View {
    public static final int NONE = 0;

    /**
     * Page rects in content coordinates: onDraw translates the canvas by -scrollOffset, so these y
     * values already include the full scroll distance.
     */
    public final java.util.ArrayList<android.graphics.RectF> pageBounds = new java.util.ArrayList<>();
    /**
     * Each element is a float[2] of top and bottom fractions of the bitmap height; onDraw
     * multiplies them by the bitmap's pixel height.
     */
    public final java.util.ArrayList pageRanges = new java.util.ArrayList();
    public final java.util.ArrayList pageBitmaps = new java.util.ArrayList();
    /**
     * The text before the first '#' plus "#" and the page index forms each page's annotation key;
     * without a '#' past the first character, no annotations are drawn.
     */
    public String keyPrefix = "";
    /**
     * Together with bottomInset, sets the scroll limit in maxScrollOffset.
     */
    public float contentHeight;
    public boolean fullWidthRows;
    public float bottomInset;
    public float scrollOffset;
    /**
     * End value of the latest animation, so repeated steps and visibility checks can build on a
     * pending target rather than the current offset.
     */
    public float targetScroll;
    /**
     * Wall-clock time in milliseconds until which onDraw shows the scrollbar thumb.
     */
    public long autoHideUntil;
    public ScoreActivityTask scrollListener;
    public final android.graphics.Paint bitmapPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG | android.graphics.Paint.FILTER_BITMAP_FLAG);
    public final android.graphics.Paint fillPaint = new android.graphics.Paint(android.graphics.Paint.ANTI_ALIAS_FLAG);
    public RectF highlightRect;
    public RectF activeRect;
    /**
     * Used by viewportWidth and viewportHeight until layout gives the view a nonzero size.
     */
    public int fallbackWidth;
    public int fallbackHeight;
    public final int touchSlop;
    public final android.widget.OverScroller scroller;
    public android.view.VelocityTracker velocityTracker;
    public float lastTouchY;
    public float downTouchY;
    public boolean isDragging;
    public boolean hasMoved;
    public android.animation.ValueAnimator scrollAnimator;

    public PageScrollView(Context context) {
        super(context);
        scroller = new android.widget.OverScroller(context);
        touchSlop = android.view.ViewConfiguration.get(context).getScaledTouchSlop();
        setBackgroundColor(0xffffffff);
    }

    // Checks whether a row of a 200-pixel-wide image holds at least two dark pixels, ignoring the edge columns.
    public static boolean rowHasInk(int[] pixels, int row) {
        // Weights are 30/59/11 for red/green/blue; for example, pure red gives 255*30/100 = 76,
        // which counts as dark, and white gives 255.
        int darkCount = 0;
        // Scans columns 6 through 193, 188 in total, of a row assumed to be 200 pixels wide.
        for (int column = 6; column < 194; column++) {
            int pixel = pixels[row * 200 + column];
            int luminance = ((pixel & 0xff) * 11 + ((pixel >> 8 & 0xff) * 59 + (pixel >> 16 & 0xff) * 30)) / 100;
            if (luminance < 200 && ++darkCount >= 2) {
                return true;
            }
        }
        return false;
    }

    public final int viewportHeight() {
        return getHeight() > 0 ? getHeight() : fallbackHeight;
    }

    public final int viewportWidth() {
        return getWidth() > 0 ? getWidth() : fallbackWidth;
    }

    /**
     * Example: content 3000, inset 100 and viewport 800 give 2300; content shorter than the
     * viewport gives 0.
     */
    public final float maxScrollOffset() {
        return Math.max(0, contentHeight + bottomInset - viewportHeight());
    }

    public final float scrollableExtent() {
        // Floored at 1 so step and visibility math never works with a zero or negative extent.
        return Math.max(1, viewportHeight() - bottomInset);
    }

    public final void animateScrollTo(float target, long duration, android.view.animation.BaseInterpolator interpolator) {
        stopScrolling();
        targetScroll = target;
        // Animates from the current offset; each frame is handed to a ValueAnimatorUpdater built
        // with mode 1 and this view.
        scrollAnimator = android.animation.ValueAnimator.ofFloat(scrollOffset, target);
        scrollAnimator.setDuration(duration);
        scrollAnimator.setInterpolator(interpolator);
        scrollAnimator.addUpdateListener(new ValueAnimatorUpdater(1, this));
        scrollAnimator.start();
    }

    /**
     * Maps a rect given in page-source units (x as a fraction of page width, y in the same
     * fractional units as pageRanges) to content coordinates. Returns null for an out-of-range
     * index. Example: bounds top 1000, height 500, range 0.2 to 0.7 gives a ratio of 1000, so a
     * source top of 0.3 maps to 1100.
     */
    public final android.graphics.RectF toViewRect(int pageIndex, android.graphics.RectF source) {
        if (pageIndex < 0 || pageIndex >= pageBounds.size()) {
            return null;
        }
        android.graphics.RectF bounds = (android.graphics.RectF)pageBounds.get(pageIndex);
        float sourceTop = ((float[])pageRanges.get(pageIndex))[0];
        float sourceBottom = ((float[])pageRanges.get(pageIndex))[1];
        float ratio = bounds.height() / (sourceBottom - sourceTop);
        return new android.graphics.RectF(
            bounds.left + source.left * bounds.width(),
            bounds.top + (source.top - sourceTop) * ratio,
            bounds.left + source.right * bounds.width(),
            bounds.top + (source.bottom - sourceTop) * ratio);
    }

    public final void ensureVisible(android.graphics.RectF rect, float margin, float anchor) {
        float viewport = viewportHeight();
        // Scrolls when the rect's top sits above margin times viewport below the current top, or
        // its bottom runs past 40% of the viewport, capped by scrollableExtent. Example: viewport
        // 1000, margin 0.1, scroll 0 and a top of 50 triggers it.
        if (rect.top < scrollOffset + margin * viewport || rect.bottom > scrollOffset + Math.min(0.4f * viewport, scrollableExtent())) {
            // Places the rect's top anchor times viewport below the top edge, clamped to the
            // scroll range.
            float target = Math.min(Math.max(0, rect.top - viewport * anchor), maxScrollOffset());
            // Skips moves of 4 pixels or less.
            if (Math.abs(target - scrollOffset) <= 4) {
                return;
            }
            // Avoids restarting an animation that is already heading to nearly the same target.
            if (scrollAnimator != null && scrollAnimator.isRunning() && Math.abs(targetScroll - target) < 4) {
                return;
            }
            animateScrollTo(target, 350L, new android.view.animation.AccelerateDecelerateInterpolator());
        }
    }

    /**
     * Returns the first page whose bottom plus a 6dp gap lies below y. A y past every page gives
     * the last page, and an empty list gives 0.
     */
    public final int pageIndexAt(float y) {
        int index = 0;
        while (index < pageBounds.size()) {
            float bottom = ((android.graphics.RectF)pageBounds.get(index)).bottom;
            if (y < bottom + 6.0f * UiStyle.density) {
                return index;
            }
            index = index + 1;
        }
        return Math.max(0, pageBounds.size() - 1);
    }

    public final boolean scrollByStep(int pages) {
        // Builds on a pending animation's target, so quick repeated steps add up instead of
        // restarting from the current offset.
        float current = scrollAnimator != null && scrollAnimator.isRunning() ? targetScroll : scrollOffset;
        // Returns false within 2 pixels of either end, so the caller can tell that nothing moved.
        if (pages > 0 && current >= maxScrollOffset() - 2) {
            return false;
        }
        if (pages < 0 && current <= 2) {
            return false;
        }
        float viewport = viewportHeight();
        // The step is 80% of the viewport but no more than the extent minus 10% of the viewport,
        // which keeps some overlap. Example: viewport 1000 with no inset gives min(800, 900) = 800
        // per page; an inset of 300 gives 600.
        float step = Math.min(0.8f * viewport, scrollableExtent() - 0.1f * viewport) * pages;
        float next = Math.min(Math.max(0, current + step), maxScrollOffset());
        animateScrollTo(next, 300L, new android.view.animation.DecelerateInterpolator());
        return true;
    }

    public final void scrollToPage(int index, boolean animated) {
        if (index >= pageBounds.size()) {
            return;
        }
        android.graphics.RectF bounds = (android.graphics.RectF)pageBounds.get(index);
        // In full-width mode the page is centred vertically; for example, top 2000, height 600 and
        // viewport 1000 give 1800.
        float target = fullWidthRows ? bounds.top - (viewportHeight() - bounds.height()) / 2 : bounds.top;
        target = Math.min(Math.max(0, target), maxScrollOffset());
        if (animated) {
            animateScrollTo(target, 300L, new android.view.animation.DecelerateInterpolator());
        }
        else {
            stopScrolling();
            setScrollOffset(target);
        }
    }

    /**
     * Does no clamping, which lets a drag pull the content past either end.
     */
    public final void setScrollOffset(float offset) {
        scrollOffset = offset;
        // Keeps the thumb visible for 600 ms; the redraw posted 700 ms later runs after that time,
        // so the thumb disappears.
        autoHideUntil = System.currentTimeMillis() + 600L;
        invalidate();
        if (scrollListener != null) {
            scrollListener.run();
        }
        postInvalidateDelayed(700L);
    }

    public final void stopScrolling() {
        if (scrollAnimator != null) {
            scrollAnimator.cancel();
            scrollAnimator = null;
        }
        scroller.forceFinished(true);
    }

    @Override
    public final void onSizeChanged(int width, int height, int oldWidth, int oldHeight) {
        super.onSizeChanged(width, height, oldWidth, oldHeight);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        canvas.save();
        float scroll = scrollOffset;
        float viewport = viewportHeight();
        float visibleBottom = scroll + viewport;

        canvas.translate(0, -scroll);

        int index = 0;
        while (index < pageBounds.size()) {
            android.graphics.RectF bounds = (android.graphics.RectF)pageBounds.get(index);
            // Skips pages entirely above or below the visible band.
            if (!(bounds.bottom < scroll) && !(bounds.top > visibleBottom)) {
                android.graphics.Bitmap bitmap = (android.graphics.Bitmap)pageBitmaps.get(index);
                // The white backing is drawn even when the bitmap is missing or recycled, leaving
                // a blank placeholder.
                fillPaint.setColor(0xffffffff);
                if (fullWidthRows) {
                    canvas.drawRect(0, bounds.top, viewportWidth(), bounds.bottom, fillPaint);
                }
                else {
                    canvas.drawRect(bounds, fillPaint);
                }
                if (bitmap != null && !bitmap.isRecycled()) {
                    float[] range = (float[])pageRanges.get(index);
                    // Converts the fractional range to pixel rows; for example, a height of 2000
                    // and a range of 0.25 to 0.5 give rows 500 to 1000.
                    int sourceTop = Math.round(range[0] * bitmap.getHeight());
                    int sourceBottom = Math.round(range[1] * bitmap.getHeight());
                    android.graphics.Rect sourceRect = new android.graphics.Rect(0, sourceTop, bitmap.getWidth(), sourceBottom);
                    canvas.drawBitmap(bitmap, sourceRect, bounds, bitmapPaint);
                    if (DrawingStorage.baseDir != null) {
                        // 35 is the code for '#'.
                        int hashIndex = keyPrefix.indexOf(35);
                        if (hashIndex > 0 && index < pageBitmaps.size() && pageBitmaps.get(index) != null) {
                            String key = keyPrefix.substring(0, hashIndex) + "#" + index;
                            ListPair strokes = DrawingStorage.load(key);
                            if (!strokes.isEmpty()) {
                                // Floored at 0.01 so the division below cannot blow up on an empty
                                // range.
                                float visibleRange = Math.max(0.01f, range[1] - range[0]);
                                // sourceHeight is the height the whole bitmap would have at this
                                // page's scale, and sourceTopY is where its top edge would fall.
                                // Strokes are scaled on a 1000-unit width; a 500-pixel-wide page
                                // gives 0.5.
                                float sourceHeight = bounds.height() / visibleRange;
                                float sourceLeft = bounds.left;
                                float sourceTopY = bounds.top - range[0] * sourceHeight;
                                float sourceScale = bounds.width() / 1000.0f;
                                AnnotationController.drawAnnotations(canvas, strokes, null, sourceLeft, sourceTopY, sourceScale, bounds);
                            }
                        }
                    }
                }
                // In full-width mode, fills the gap between this page and the next with grey.
                if (fullWidthRows && index + 1 < pageBounds.size()) {
                    fillPaint.setColor(android.graphics.Color.rgb(217, 217, 217));
                    canvas.drawRect(0, bounds.bottom, viewportWidth(), ((android.graphics.RectF)pageBounds.get(index + 1)).top, fillPaint);
                }
            }
            index = index + 1;
        }
        // Still inside the translated canvas, so both rects are in content coordinates.
        if (highlightRect != null) {
            fillPaint.setColor(UiStyle.withAlpha(0xffffcc00, 0.22f));
            canvas.drawRoundRect(highlightRect, 3 * UiStyle.density, 3 * UiStyle.density, fillPaint);
        }
        if (activeRect != null) {
            fillPaint.setColor(UiStyle.withAlpha(0xffff9500, 0.85f));
            canvas.drawRoundRect(activeRect, 2 * UiStyle.density, 2 * UiStyle.density, fillPaint);
        }
        // Restored before drawing the thumb so the thumb is placed in view coordinates.
        canvas.restore();
        if (System.currentTimeMillis() < autoHideUntil && contentHeight > viewport) {
            // The thumb length is proportional to the visible share, with a 36dp minimum; for
            // example, viewport 1000 and content 4000 give 250.
            float thumbHeight = Math.max(36 * UiStyle.density, viewport * viewport / contentHeight);
            float progress = Math.min(1, Math.max(0, scrollOffset / maxScrollOffset()));
            float thumbTop = (viewport - thumbHeight) * progress;
            fillPaint.setColor(0x73000000);
            // The thumb is 3dp wide, sits 3dp from the right edge and is shortened by 3dp at each
            // end.
            android.graphics.RectF thumb = new android.graphics.RectF(viewportWidth() - 3 * UiStyle.density - 3 * UiStyle.density, thumbTop + 3 * UiStyle.density, viewportWidth() - 3 * UiStyle.density, thumbTop + thumbHeight - 3 * UiStyle.density);
            canvas.drawRoundRect(thumb, 1.5f * UiStyle.density, 1.5f * UiStyle.density, fillPaint);
        }
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Created lazily for each gesture and recycled when the gesture ends with an up or cancel.
        if (velocityTracker == null) {
            velocityTracker = android.view.VelocityTracker.obtain();
        }
        velocityTracker.addMovement(event);
        int action = event.getActionMasked();
        int touchSlopPx = touchSlop;
        // Action codes: 0 is down, 1 is up, 2 is move and 3 is cancel.
        if (action != 0) {
            if (action == 2) {
                float deltaY = event.getY() - lastTouchY;
                // Once the slop is exceeded, claims the gesture from the parent and zeroes this
                // delta so the slop distance does not cause a jump.
                if (!hasMoved && Math.abs(event.getY() - downTouchY) > touchSlopPx) {
                    hasMoved = true;
                    isDragging = true;
                    getParent().requestDisallowInterceptTouchEvent(true);
                    deltaY = 0;
                }
                if (hasMoved) {
                    // Past either end, drag moves at 40% strength.
                    float resistance = scrollOffset < 0 || scrollOffset > maxScrollOffset() ? 0.4f : 1.0f;
                    setScrollOffset(scrollOffset - deltaY * resistance);
                }
                lastTouchY = event.getY();
                return true;
            }
            // Other actions, such as extra pointers, are consumed without effect.
            if (action != 1 && action != 3) {
                return true;
            }
        }
        if (action == 0) {
            stopScrolling();
            lastTouchY = event.getY();
            downTouchY = lastTouchY;
            hasMoved = false;
            return true;
        }
        // Reached only on up or cancel.
        isDragging = false;
        velocityTracker.computeCurrentVelocity(1000);
        // Negated because an upward finger motion must increase the offset.
        float velocityY = -velocityTracker.getYVelocity();
        velocityTracker.recycle();
        velocityTracker = null;
        // If overscrolled, the view snaps back into range and does not fling.
        if (scrollOffset < 0 || scrollOffset > maxScrollOffset()) {
            float bounded = Math.min(Math.max(0, scrollOffset), maxScrollOffset());
            animateScrollTo(bounded, 350L, new android.view.animation.DecelerateInterpolator());
            return true;
        }
        if (hasMoved && Math.abs(velocityY) > 300) {
            // Flings within 0 to maxScrollOffset, allowing 40dp of vertical overscroll;
            // flingRunner is then posted for the next animation frame.
            scroller.fling(0, Math.round(scrollOffset), 0, Math.round(velocityY), 0, 0, 0, Math.round(maxScrollOffset()), 0, Math.round(40 * UiStyle.density));
            postOnAnimation(flingRunner);
        }
        return true;
    }

    public final DelayedTask flingRunner = new DelayedTask(this, 2);

}

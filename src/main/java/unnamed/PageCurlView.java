/*
 * Shows one page bitmap fitted into the view, with its stored annotations and optional highlight
 * and focus rectangles on top, and animates page turns as a cylinder curl. setTransition renders
 * the outgoing page into fromBuffer and a washed-out copy into toBuffer. startTransition drives
 * transitionProgress through a ValueAnimator, and onDraw chooses between the static page and
 * drawCurlTransition. drawCurlTransition bends both buffers into meshes over the destination page.
 * The public fields are the shared state: setTransition must run after layout and before a nonzero
 * transitionType reaches onDraw.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BlurMaskFilter;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.graphics.Shader;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.Map;
import java.util.WeakHashMap;

/**
 * Renders page transitions with a cylinder-curl effect using bitmap meshes.
 *
 * <p>Instead of OpenGL textures, it bends a page bitmap and a washed-out copy of it
 * (the back side of the paper) into meshes via
 * {@link Canvas#drawBitmapMesh(Bitmap, int, int, float[], int, int[], int, Paint)}.
 * The mesh buffers are allocated once with the view.
 */
public final class PageCurlView extends View {

    /** Bitmap shown when no transition is on screen. */
    public Bitmap currentBitmap;
    /** Destination page of the current transition. */
    public Bitmap toBitmap;
    /** Page that curls away during the transition. */
    public Bitmap fromBitmap;
    /** Highlight drawn on top of {@link #currentBitmap} when no transition is shown. */
    public RectF highlightRect;
    /** Frame drawn on top of {@link #currentBitmap} when no transition is shown. */
    public RectF focusRect;

    /**
     * Zero means no transition; onDraw takes the curl path for any nonzero value, but only once
     * fromBuffer exists.
     */
    public int transitionType;
    /**
     * View-sized render of the outgoing page, used as the front of the curl; it is reused across
     * transitions while the view size is unchanged.
     */
    public Bitmap fromBuffer;
    /**
     * Holds the washed-out copy of fromBuffer drawn as the back of the paper, not the destination
     * page.
     */
    public Bitmap toBuffer;
    /**
     * Replaced on every startTransition call.
     */
    public Runnable endAction;
    /**
     * Cancelled before a new one is created, so only one animator drives the progress at a time.
     */
    public ValueAnimator transitionAnimator;
    /**
     * Expected range is 0 to 1. drawCurlTransition treats 0.001 or less as the flat outgoing page
     * and 0.999 or more as the fully revealed destination.
     */
    public float transitionProgress = 0f;
    public boolean animating;

    // Translation and scale applied to everything drawn in onDraw().
    public float zoom = 1f;
    /**
     * Applied before the zoom, so offsets are in screen pixels and a content point p lands at
     * offset + zoom * p.
     */
    public float offsetX = 0f;
    public float offsetY = 0f;

    /**
     * Bitmap filtering matters because pages are scaled to fit the view.
     */
    public final Paint bitmapPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    /**
     * The style is left at the default fill, so highlight and focus rectangles are drawn filled,
     * not outlined.
     */
    public final Paint strokePaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    // Curl mesh: 24 columns × 36 rows.
    private static final int MESH_X = 24;
    /**
     * 24 × 36 cells give 25 × 37 = 925 vertices, so each vertex array holds 1850 floats.
     */
    private static final int MESH_Y = 36;
    /**
     * Front-side vertex positions as interleaved x,y pairs, stored row by row in the order
     * drawBitmapMesh expects.
     */
    public final float[] meshVerts = new float[(MESH_X + 1) * (MESH_Y + 1) * 2];
    /**
     * Back-side vertex positions, laid out like meshVerts.
     */
    public final float[] meshVertsAlt = new float[(MESH_X + 1) * (MESH_Y + 1) * 2];
    /**
     * Opaque grey per vertex; drawBitmapMesh multiplies these into the bitmap, so lower values
     * darken the page.
     */
    public final int[] meshColors = new int[(MESH_X + 1) * (MESH_Y + 1)];
    public final int[] meshColorsAlt = new int[(MESH_X + 1) * (MESH_Y + 1)];
    public final Paint meshPaint = new Paint(Paint.ANTI_ALIAS_FLAG | Paint.FILTER_BITMAP_FLAG);
    public final Paint gradientPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    public final Paint shadowPaint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public PageCurlView(Context context) {
        super(context);
        // The white background matches the white fill that drawPage paints.
        setBackgroundColor(Color.WHITE);
        // Translucent black for the drop shadow under the curled page.
        shadowPaint.setColor(0x72000000);
    }

    //region Animation

    public final void startTransition(float progress, long duration, DispatchTask2 action) {
        // Cancelling here stops the old animator from still writing progress while the new one
        // runs.
        if (transitionAnimator != null) {
            transitionAnimator.cancel();
        }
        // Captured before the new animator starts, so the listener gets the progress the view
        // holds now together with the target.
        float startProgress = transitionProgress;
        endAction = action;
        // The animator always runs 0 to 1. Zero or negative durations become 1 ms, since
        // ValueAnimator.setDuration rejects negative values.
        transitionAnimator = ValueAnimator.ofFloat(0f, 1f).setDuration(Math.max(1L, duration));
        transitionAnimator.setInterpolator(new DecelerateInterpolator(1.4f));
        transitionAnimator.addUpdateListener(new FloatAnimationListener(this, startProgress, progress));
        transitionAnimator.addListener(new AnimEndListener(this));
        transitionAnimator.start();
    }

    /**
     * Needs a laid-out view: with a width or height of 0, Bitmap.createBitmap throws.
     */
    public final void setTransition(Bitmap from, Bitmap to, int type) {
        fromBitmap = from;
        toBitmap = to;
        transitionType = type;

        int w = getWidth(); int h = getHeight();
        // Both buffers are always created together at the same size, so checking fromBuffer alone
        // decides whether toBuffer must be reallocated.
        if (fromBuffer == null || fromBuffer.getWidth() != w || fromBuffer.getHeight() != h) {
            fromBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
            toBuffer = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
        }
        // The outgoing page is fitted and annotated here exactly as on screen, so the curl starts
        // from what the user saw.
        Canvas fromCanvas = new Canvas(fromBuffer);
        drawPage(fromCanvas, from);

        // Back side of the page: a washed-out copy of the front.
        Canvas toCanvas = new Canvas(toBuffer);
        Paint p = new Paint(Paint.FILTER_BITMAP_FLAG);
        // Each colour channel becomes 0.16 × c + 214 and alpha is kept, so black (0) turns into
        // 214 and white (255) into about 255. This squeezes the page into pale greys.
        ColorMatrix cm = new ColorMatrix(new float[]{
                .16f, 0, 0, 0, 214f,
                0, .16f, 0, 0, 214f,
                0, 0, .16f, 0, 214f,
                0, 0, 0, 1, 0
        });
        p.setColorFilter(new ColorMatrixColorFilter(cm));
        // Reads fromBuffer, so fromBuffer must be drawn first.
        toCanvas.drawBitmap(fromBuffer, 0, 0, p);
    }
    //endregion

    //region Drawing

    /** Fills the canvas white, paints the passed bitmap fitted into the view, then overlays annotations for its page. */
    public final void drawPage(Canvas canvas, Bitmap bitmap) {
        // The white fill covers the letterbox bands left outside the fitted rectangle.
        canvas.drawColor(Color.WHITE);
        if (bitmap != null) {
            RectF rect = getDrawRect(bitmap);
            canvas.drawBitmap(bitmap, null, rect, bitmapPaint);
            drawAnnotations(canvas, bitmap, rect);
        }
    }

    /** Computes the on-screen rectangle that fits the passed bitmap preserving aspect ratio. */
    public final RectF getDrawRect(Bitmap bitmap) {
        // Scales by the smaller ratio. Example: a 1080×1920 view and a 1000×1414 bitmap give s =
        // 1.08, a 1080×1527 page and a rectangle of (0, 196, 1080, 1724).
        float w = getWidth(); float h = getHeight();
        // With no bitmap or a zero width, the rectangle is the whole view, which avoids dividing
        // by bitmap sizes.
        if (bitmap == null || w <= 0) {
            return new RectF(0, 0, w, h);
        }
        float s = Math.min(w / (float) bitmap.getWidth(), h / (float) bitmap.getHeight());
        float pageWidth = bitmap.getWidth() * s;
        float pageHeight = bitmap.getHeight() * s;
        return new RectF((w - pageWidth) / 2f, (h - pageHeight) / 2f,
                (w + pageWidth) / 2f, (h + pageHeight) / 2f);
    }

    @Override
    public final void onDraw(Canvas canvas) {
        // The save here is balanced by a restore on both return paths.
        canvas.save();
        canvas.translate(offsetX, offsetY);
        canvas.scale(zoom, zoom);
        // A nonzero type alone is not enough; without fromBuffer the static page is shown.
        if (transitionType != 0 && fromBuffer != null) {
            drawCurlTransition(canvas);
            canvas.restore();
            return;
        }
        // No transition — just show the current page with its highlights.
        drawPage(canvas, currentBitmap);
        if (highlightRect != null) {
            strokePaint.setColor(UiStyle.withAlpha(0xFFFFCC00, 0.22f));
            float r = 3f * UiStyle.density;
            canvas.drawRoundRect(highlightRect, r, r, strokePaint);
        }
        if (focusRect != null) {
            strokePaint.setColor(UiStyle.withAlpha(0xFFFF9500, 0.85f));
            float r2 = 2f * UiStyle.density;
            canvas.drawRoundRect(focusRect, r2, r2, strokePaint);
        }
        canvas.restore();
    }

    /** Renders the cylinder-curl transition mesh from {@link #fromBuffer} and {@link #toBuffer}. */
    private void drawCurlTransition(Canvas canvas) {
        // Painter's order: destination page, fold shadow, front mesh, drop shadow, then back mesh,
        // so the back of the paper ends up on top.
        int width = getWidth();
        int height = getHeight();
        drawPage(canvas, toBitmap);
        // The outgoing page has fully left, so only the destination is shown.
        if (transitionProgress >= 0.999f) {
            return;
        }
        // Near zero, the flat outgoing page is drawn and the mesh work is skipped.
        if (transitionProgress <= 0.001f) {
            canvas.drawBitmap(fromBuffer, 0f, 0f, bitmapPaint);
            return;
        }
        // The radius grows from 6% to 9% of the shorter side. Example: 1080 px at progress 0.5
        // gives 1080 × 0.075 = 81.
        float cylinderRadius = Math.min(width, height)
                * (0.06f + transitionProgress * 0.03f);
        // The direction turns from 56° to 70°. Both components are positive, so the fold starts at
        // the bottom-right corner and moves up and to the left.
        double angleDegrees = 56f + transitionProgress * 14f;
        float directionX = (float) Math.cos(Math.toRadians(angleDegrees));
        float directionY = (float) Math.sin(Math.toRadians(angleDegrees));
        // Half the cylinder's circumference, the arc length the paper covers while wrapping over
        // to the back.
        float backLength = cylinderRadius * (float) Math.PI;
        // Long enough to push the fold past the far corner of the view, with extra room for the
        // back arc.
        float maxLength = (width * directionX + height * directionY) * 2f + backLength + cylinderRadius;
        // Grows linearly to the view width by progress 0.5, for example 540 px at 0.25 with a
        // width of 1080, then eases quadratically toward maxLength at 1.
        float curlLength = transitionProgress <= 0.5f
                ? width * 2f * transitionProgress
                : width + (float) (maxLength - width) * (float) Math.pow((transitionProgress - 0.5f) / 0.5f, 2.0);
        // Just past 0.5 the quadratic term is tiny, so the linear pace 2 × width × progress serves
        // as a floor. Example: at 0.6 the floor is 1296 px.
        if (transitionProgress > 0.5f) {
            curlLength = Math.max(curlLength, width * 2f * transitionProgress);
        }
        // Distance of the fold line from the bottom-right corner, measured along the curl
        // direction.
        float linePosition = (curlLength + backLength) * 0.5f;
        float lineX0 = width - directionX * linePosition;
        float lineY0 = height - directionY * linePosition;
        // A quarter of the circumference, where sin(d / r) reaches 1 at the top of the cylinder.
        float frontLimit = backLength * 0.5f;

        int v = 0;
        for (int my = 0; my <= MESH_Y; my++) {
            float y = height * my / (float) MESH_Y;
            for (int mx = 0; mx <= MESH_X; mx++, v++) {
                float x = width * mx / (float) MESH_X;
                // Signed distance from the fold line along the direction. Values of zero or less
                // lie on the flat side; positive values lie on the part that curls.
                float distance = (x - lineX0) * directionX + (y - lineY0) * directionY;
                // Foot of the perpendicular on the fold line; each deformation is applied from
                // this base point.
                float baseX = x - directionX * distance;
                float baseY = y - directionY * distance;
                float cylinderDistance = Math.min(distance, frontLimit);
                // Flat vertices keep their distance, so they stay in place. Curled ones wrap onto
                // the cylinder. Example: r = 81 and d = 81 give 81 × sin(1) ≈ 68.
                float frontDeform = cylinderDistance <= 0f
                        ? cylinderDistance
                        : (float) Math.sin(cylinderDistance / cylinderRadius) * cylinderRadius;
                int idx = v * 2;
                meshVerts[idx] = baseX + directionX * frontDeform;
                meshVerts[idx + 1] = baseY + directionY * frontDeform;
                // Darkens from 1 to 0.8 across the front arc. Example: at frontLimit the shade is
                // 0.8, so c is 204.
                float frontShade = cylinderDistance <= 0f
                        ? 1f : 1f - (float) Math.pow(cylinderDistance / frontLimit, 1.6) * 0.20f;
                int c = Math.max(0, Math.min(255, Math.round(frontShade * 255f)));
                meshColors[v] = 0xFF000000 | (c << 16) | (c << 8) | c;

                // Distances below frontLimit are clamped to it, so that part of the back mesh
                // collapses onto the spine at distance r and stays hidden.
                float backDistance = Math.max(distance, frontLimit);
                float backDeform;
                float backShade;
                // On the second quarter arc, sin falls back from 1 to 0 and the shade rises from
                // 0.78 to 1. Past πr the paper lies flat, mirrored back over the page.
                if (backDistance < backLength) {
                    float backArc = backDistance / cylinderRadius;
                    backDeform = (float) Math.sin(backArc) * cylinderRadius;
                    backShade = 0.78f + 0.22f * (float) Math.pow((backArc - 1.5707964f) / 1.5707964f, 0.7);
                } else {
                    // Example: a point at πr + 100 ends up 100 px behind the fold line.
                    backDeform = -(backDistance - backLength);
                    backShade = 1f;
                }
                meshVertsAlt[idx] = baseX + directionX * backDeform;
                meshVertsAlt[idx + 1] = baseY + directionY * backDeform;
                int back = Math.max(0, Math.min(255, Math.round(backShade * 255f)));
                meshColorsAlt[v] = 0xFF000000 | (back << 16) | (back << 8) | back;
            }
        }

        // Shadow along the fold, over the revealed destination page.
        float spineX = lineX0 + directionX * cylinderRadius;
        float spineY = lineY0 + directionY * cylinderRadius;
        // The gradient runs from alpha 0x66 at the spine to transparent 7% of the shorter side
        // further on. CLAMP keeps it fully dark between the clip edge at r/2 and the spine, and
        // transparent beyond the gradient's end.
        float shadowLength = Math.min(width, height) * 0.07f;
        LinearGradient grad = new LinearGradient(spineX, spineY,
                spineX + directionX * shadowLength, spineY + directionY * shadowLength,
                0x66000000, 0x00000000, Shader.TileMode.CLAMP);
        gradientPaint.setShader(grad);
        canvas.save();
        Path clip = new Path();
        // Restrict the shadow to the side of the fold the page curls toward.
        ArrayList<float[]> fromPoly = clipPolygon(new float[][]{{0f, 0f}, {width, 0f}, {width, height}, {0f, height}},
                directionX * cylinderRadius * 0.5f + lineX0, cylinderRadius * directionY * 0.5f + lineY0,
                directionX, directionY);
        clip.addPath(toPath(fromPoly));
        canvas.clipPath(clip);
        canvas.drawRect(0f, 0f, width, height, gradientPaint);
        canvas.restore();

        // Front of the curling page.
        canvas.drawBitmapMesh(fromBuffer, MESH_X, MESH_Y, meshVerts, 0, meshColors, 0, meshPaint);

        // Drop shadow under the back of the page: the part beyond the fold, mirrored across it.
        ArrayList<float[]> backwardPoly = clipPolygon(new float[][]{{0f, 0f}, {width, 0f}, {width, height}, {0f, height}},
                lineX0 + directionX * backLength, lineY0 + directionY * backLength,
                directionX, directionY);
        Path shadow;
        // Fewer than three points enclose no area, which means the flat back part is outside the
        // view.
        if (backwardPoly.size() < 3) {
            shadow = null;
        } else {
            ArrayList<float[]> moved = new ArrayList<>(backwardPoly.size());
            for (float[] point : backwardPoly) {
                float px = point[0];
                float py = point[1];
                // Each corner moves to distance πr − d, the same mapping that backDeform applies.
                // Example: d = πr + 50 lands 50 px behind the fold line.
                float d = (px - lineX0) * directionX + (py - lineY0) * directionY;
                float shift = d * 2f - backLength;
                moved.add(new float[]{ px - directionX * shift, py - directionY * shift });
            }
            shadow = toPath(moved);
        }
        if (shadow != null) {
            // Blur radius of 18 dp, scaled by UiStyle.density.
            shadowPaint.setMaskFilter(new BlurMaskFilter(18f * UiStyle.density, BlurMaskFilter.Blur.NORMAL));
            canvas.save();
            float shadowOffset = 4f * UiStyle.density;
            // Shifts the shadow 4 dp against the curl direction plus an extra 3 dp down.
            canvas.translate(-directionX * shadowOffset, UiStyle.density * 3f + shadowOffset * -directionY);
            canvas.drawPath(shadow, shadowPaint);
            canvas.restore();
        }
        // Back of the curling page.
        canvas.drawBitmapMesh(toBuffer, MESH_X, MESH_Y, meshVertsAlt, 0, meshColorsAlt, 0, meshPaint);
    }

    /** Converts a polygon of points into a {@link Path} with a closed contour. */
    public static Path toPath(ArrayList<float[]> polygon) {
        // An empty list gives an empty path; a single point gives a degenerate contour.
        Path p = new Path();
        for (int i = 0; i < polygon.size(); i++) {
            float[] v = polygon.get(i);
            if (i == 0) {
                p.moveTo(v[0], polygon.get(i)[1]);
            } else {
                p.lineTo(v[0], polygon.get(i)[1]);
            }
        }
        p.close();
        return p;
    }

    //endregion

    //region Helpers
    /** Maps a rectangle given in fractions (0..1) of {@code a} into the coordinates of {@code a}. */
    public static RectF lerpRect(RectF a, RectF b) {
        // Example: a = (100, 200, 500, 600) and b = (0.25, 0.5, 0.75, 1) give (200, 400, 400,
        // 600).
        return new RectF(a.left + b.left * a.width(), a.top + b.top * a.height(),
                a.left + b.right * a.width(), a.top + b.bottom * a.height());
    }

    /**
     * Sutherland-Hodgman polygon clip against a half-plane parametrized by a
     * pass-through point and normal; keeps the side the normal points to.
     */
    public static ArrayList<float[]> clipPolygon(float[][] polygon, float x, float y, float nx, float ny) {
        // Kept input vertices are added as the same arrays, not copies. Points exactly on the line
        // count as inside.
        ArrayList<float[]> out = new ArrayList<>();
        int m = polygon.length;
        for (int i = 0; i < m; i++) {
            float[] a = polygon[i];
            float[] b = polygon[(i + 1) % m];
            float da = (a[0] - x) * nx + (a[1] - y) * ny;
            float db = (b[0] - x) * nx + (b[1] - y) * ny;
            boolean aInside = da >= 0;
            boolean bInside = db >= 0;
            if (aInside) {
                out.add(a);
            }
            if (aInside != bInside) {
                // Only reached when the signs of da and db differ, so da − db is never zero and t
                // lies between 0 and 1.
                float t = da / (da - db);
                out.add(new float[]{a[0] + (b[0] - a[0]) * t, a[1] + (b[1] - a[1]) * t});
            }
        }
        return out;
    }

    /** Draws the annotations stored for the page shown by {@code bitmap}, in page coordinates. */
    private void drawAnnotations(Canvas canvas, Bitmap bitmap, RectF drawRect) {
        // Nothing is drawn without a storage directory or with an empty page rectangle.
        if (DrawingStorage.baseDir == null || drawRect.width() <= 0) {
            return;
        }
        // Keyed weakly by bitmap, so an entry goes away with its bitmap. An empty key is also
        // stored, so a failed lookup is not repeated.
        WeakHashMap keyCache = AnnotationController.instances;
        String baseKey = (String) keyCache.get(bitmap);
        if (baseKey == null) {
            baseKey = "";
            // Page cache keys look like "<file>.pdf#<page>"; the annotation key drops ".pdf".
            Iterator iterator = PdfPageRenderer.bitmapCache.snapshot().entrySet().iterator();
            while (iterator.hasNext()) {
                Map.Entry entry = (Map.Entry) iterator.next();
                if (entry.getValue() != bitmap) {
                    continue;
                }
                // The first entry holding this exact bitmap decides the key, even when its key
                // lacks the expected form. Example: "book.pdf#3" becomes "book#3".
                String[] parts = ((String) entry.getKey()).split("#");
                if (parts.length >= 2 && parts[0].endsWith(".pdf")) {
                    String file = parts[0];
                    baseKey = file.substring(0, file.length() - 4) + "#" + parts[1];
                }
                break;
            }
            // Fallback search that keeps the first two '#' parts. Example: "a#2#x" becomes "a#2".
            if (baseKey.isEmpty()) {
                AnnotationController owner = AnnotationController.sharedInstance;
                if (owner != null) {
                    for (Object item : owner.activity.bitmapCache.entrySet()) {
                        Map.Entry entry = (Map.Entry) item;
                        if (entry.getValue() != bitmap) {
                            continue;
                        }
                        String[] parts = ((String) entry.getKey()).split("#");
                        if (parts.length >= 2) {
                            baseKey = parts[0] + "#" + parts[1];
                        }
                        break;
                    }
                }
            }
            keyCache.put(bitmap, baseKey);
        }
        if (baseKey.isEmpty()) {
            return;
        }
        ListPair page = DrawingStorage.load(baseKey);
        AnnotationController controller = AnnotationController.sharedInstance;
        // An in-progress stroke is shown only on the page whose key matches lastStrokeKey.
        Stroke live = controller != null && controller.currentStroke != null && baseKey.equals(controller.lastStrokeKey)
                ? AnnotationController.sharedInstance.currentStroke : null;
        if (!page.isEmpty() || live != null) {
            // Passes the rectangle's origin and a scale of width / 1000, so one page unit is a
            // thousandth of the drawn width. A width of 1080 px gives a scale of 1.08.
            AnnotationController.drawAnnotations(canvas, page, live,
                    drawRect.left, drawRect.top, drawRect.width() / 1000f, drawRect);
        }
    }

    //endregion
}

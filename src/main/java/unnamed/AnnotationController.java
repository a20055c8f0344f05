/*
 * Runs a drawing layer over a score page. open() picks the page, adds a full-screen overlay with a
 * movable toolbar, and clears the history. handleTouch() sorts each gesture into one mode:
 * drawing, erasing, dragging or resizing a mark, pinch zoom, page swipe, or placing a stamp. Edits
 * go into the page object loaded under "pageKey#pageIndex", and saveToFile() writes that page. A
 * copy of the page taken at each touch-down is pushed on the undo list only when the gesture
 * changes something. close() removes the overlay and restores the view mode and scroll position.
 * The static draw methods paint strokes and marks in page units 1000 wide.
 */
package unnamed;

import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PointF;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.WeakHashMap;

public final class AnnotationController {

    public static AnnotationController sharedInstance;
    public static final WeakHashMap instances = new WeakHashMap<>();
    /**
     * One shared DARKEN mode, set on the paint only for marker strokes, so overlapping highlighter
     * ink keeps the darker pixel instead of building up opacity.
     */
    public static final PorterDuffXfermode darkenXfermode =
            new PorterDuffXfermode(PorterDuff.Mode.DARKEN);

    public final ScoreActivity activity;

    /**
     * True from a successful open() until close(). Both methods return early on a repeat call, and
     * isDrawableAt() reports false while it is set.
     */
    public boolean active;
    /**
     * Joined as pageKey + "#" + pageIndex to form the storage key. pageIndex is read from the
     * player's current page at the end of open().
     */
    public String pageKey;
    public int pageIndex;

    /**
     * Copy of the page taken on every ACTION_DOWN, before the gesture changes anything. It reaches
     * the undo list only through pushUndo, when a stroke, stamp, erase or moved mark is committed.
     */
    public ListPair snapshot;

    public int touchMode;
    private static final int MODE_NONE = 0;
    private static final int MODE_DRAW = 1;
    private static final int MODE_ERASE = 2;
    private static final int MODE_DRAG = 3;
    private static final int MODE_TWO_FINGER = 4;
    private static final int MODE_PAGE_SWIPE = 5;
    private static final int MODE_STAMP = 6;
    private static final int MODE_RESIZE = 8;
    /**
     * Swallows the rest of a gesture without acting. It is set after a down that only dismissed a
     * popup, while the page view is hidden, and after a pinch ends. Mode values are matched by
     * equality only, so their numeric order does not matter.
     */
    private static final int MODE_UI_CLOSE = 7;

    /**
     * Screen position of ACTION_DOWN. moved turns true once a pointer travels more than 6 dp from
     * it. changed turns true at the first stroke an erase gesture removes.
     */
    public float touchDownX, touchDownY;
    public boolean moved;
    public boolean changed;

    /**
     * Stroke being drawn. It is not in the page list until ACTION_UP commits it. Until then the
     * renderer gets it as the separate current stroke.
     */
    public Stroke currentStroke;
    /**
     * While a mark is dragged or resized, the page list holds editedItem (a copy) at
     * selectedIndex. originalItem is put back by commitEdit when the finger never moved.
     */
    public TextAnnotation editedItem;
    public TextAnnotation originalItem;
    public int selectedIndex;
    /**
     * Offset from the touch point to the mark's anchor, in page units, so the mark keeps its place
     * under the finger instead of jumping to it.
     */
    public float dragOffsetX, dragOffsetY;

    /**
     * For zoom, the pointer spacing at the previous move, so each move applies only the change
     * since then. For resize, the spacing when the second finger landed, paired with
     * pinchStartSize.
     */
    public float pinchDistance;
    public float pinchCenterX, pinchCenterY;
    public float pinchStartSize;
    /**
     * Stamp name waiting to be placed. While it is non-null, every new touch goes to MODE_STAMP
     * before any hit test. It is cleared once a stamp lands on the page.
     */
    public String currentTool;
    public final ArrayList<ListPair> undoList = new ArrayList<ListPair>();
    public final ArrayList<ListPair> redoList = new ArrayList<ListPair>();
    /**
     * pushUndo drops the oldest entry once the undo list passes this size. Entries are added one
     * at a time, so the list never holds more than 200.
     */
    private static final int MAX_HISTORY = 200;

    public AnnotationToolbar railView;
    public ScoreOverlayView overlay;
    public float railOffsetX;
    public float railOffsetY;
    public long lastTapTime;
    public boolean pendingFlag;

    public ScrollView popupView;
    /**
     * Name of the open panel, or "" when none is open. togglePanel compares against it to decide
     * between closing and switching.
     */
    public String currentPanel = "";

    public String lastStrokeKey = "";
    public String textDraft = "";
    public TextView toastView;

    /**
     * Prefs view mode saved by open() while annotation forces mode 0. It is -1 when nothing was
     * saved, and close() writes it back only when it is positive.
     */
    public int savedViewMode = -1;
    /**
     * Follow-panel page that open() selected, or -1. A non-negative value makes close() refresh
     * the song view.
     */
    public int selectedRect = -1;

    /**
     * Follow panel scroll offset at open(). close() restores it, clamped to the current maximum
     * offset.
     */
    public float savedScrollY;
    public WindowCallbackProxy toolState;
    private static final String PREF_VIEW_MODE = "viewMode";

    /**
     * Posted 600 ms after a down that starts a stroke or a mark drag. It is removed on slop
     * movement, a second pointer, up or cancel, and close(), so it runs only for a finger that
     * stays put.
     */
    public final TaskRunnable2 longPressTask = new TaskRunnable2(this, 1);
    public final TaskRunnable2 hideTask = new TaskRunnable2(this, 2);

    public AnnotationController(ScoreActivity activity) {
        this.activity = activity;
    }

    /**
     * Returns true only when annotation is closed, no other panel or playback state is busy, a
     * song is loaded, and the point is not over another visible clickable child of rootLayout. x
     * and y are compared against the children's getX/getY, so they must be in rootLayout
     * coordinates.
     */
    public final boolean isDrawableAt(float x, float y) {
        if (active) return false;
        if (activity.rootLayout == null) return false;
        if (activity.songPanel != null) return false;
        if (activity.inputOverlay != null) return false;
        if (activity.menuPopup != null) return false;
        if (activity.following) return false;
        if (activity.standby) return false;
        if (activity.waitingStart) return false;
        if (activity.player.activeSong() == null) return false;
        if (ShopLicense.hasShopOverlay(activity)) return false;

        // Requires the page view or the follow panel to be showing. With both hidden there is no
        // page to draw on.
        if (activity.pageView.getVisibility() != View.VISIBLE
                && activity.followPanel.getVisibility() != View.VISIBLE) return false;

        for (int i = 0; i < activity.rootLayout.getChildCount(); i++) {
            View child = activity.rootLayout.getChildAt(i);
            // The page views themselves are clickable surfaces, so they are skipped. Otherwise
            // every touch over the page would be treated as blocked.
            if (child == activity.pageView || child == activity.followPanel) continue;
            if (child.getVisibility() == View.VISIBLE && child.isClickable()) {
                if (x >= child.getX() && x <= child.getX() + child.getWidth()
                        && y >= child.getY() && y <= child.getY() + child.getHeight()) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Tears down in order. It cancels the pending long press, removes the overlay and popup, and
     * drops the history, so undo does not survive a close. It then restores the view mode and
     * scroll taken in open() and returns focus to the activity's focus sink.
     */
    public final void close() {
        if (!active) return;
        activity.uiHandler.removeCallbacks(longPressTask);
        currentStroke = null;
        currentTool = null;
        touchMode = MODE_NONE;
        active = false;
        dismissPopup();
        if (overlay != null && overlay.getParent() != null) {
            ((ViewGroup) overlay.getParent()).removeView(overlay);
        }
        overlay = null;
        railView = null;
        toastView = null;
        undoList.clear();
        redoList.clear();
        // commit() writes the prefs synchronously, so the restored mode is in place before
        // refreshSong() rebuilds the view. The temporary "annViewMode" key is removed at the same
        // time.
        if (savedViewMode > 0) {
            UiStyle.prefs.edit().putInt(PREF_VIEW_MODE, savedViewMode).remove("annViewMode").commit();
            savedViewMode = -1;
            activity.player.scrollDirection = 0;
            activity.lastFooter = "";
            activity.refreshSong();
            // Scroll is restored only if the player is still on the page chosen at open. After a
            // page turn the old offset would point at the wrong page. The min() keeps the offset
            // inside the refreshed layout's range.
            if (selectedRect == activity.player.currentPage() && activity.followPanel.getVisibility() == View.VISIBLE) {
                activity.followPanel.stopScrolling();
                PageScrollView panel = activity.followPanel;
                panel.setScrollOffset(Math.min(savedScrollY, panel.maxScrollOffset()));
            }
        } else if (selectedRect >= 0) {
            activity.lastFooter = "";
            activity.refreshSong();
        }
        activity.pageView.invalidate();
        activity.followPanel.invalidate();
        activity.hideSystemUi();
        View focus = activity.focusSink;
        if (focus != null) {
            focus.requestFocus();
        }
    }

    /**
     * Tapping the button of the panel that is open closes it, and any other panel replaces it. The
     * popup is dismissed first so two popups never stack.
     */
    public final void togglePanel(String panel) {
        if (active && overlay != null) {
            boolean sameOpen = popupView != null && currentPanel.equals(panel);
            dismissPopup();
            if (!sameOpen) {
                showPanel(panel);
            }
        }
    }

    /**
     * Needs an active song that resolves to a local id, plus a root layout. Otherwise it returns
     * without changing state. Any follow, standby or wait-to-start mode is stopped, because
     * annotating edits a fixed page.
     */
    public final void open() {
        if (active) return;
        SongEntry song = activity.player.activeSong();
        String key;
        if (song == null) {
            key = null;
        } else {
            key = activity.player.resolveLocalId(song);
        }
        if (key == null || activity.rootLayout == null) return;
        if (ShopLicense.hasShopOverlay(activity)) return;

        activity.uiHandler.removeCallbacks(hideTask);
        pendingFlag = false;

        activity.closeSongPanel();
        if (activity.following || activity.standby || activity.waitingStart) {
            activity.stopFollow();
        }
        selectedRect = -1;
        savedViewMode = -1;

        active = true;
        pageKey = key;

        if (activity.followPanel.getVisibility() == View.VISIBLE) {
            PageScrollView pl = activity.followPanel;
            int bestPage = 0;
            // Pick the page with the largest visible overlap, preferring the centered one on ties
            if (!pl.pageBounds.isEmpty()) {
                // vy and va are the top and bottom of the viewport in the follow panel's scroll
                // space.
                float vy = pl.scrollOffset, va = pl.viewportHeight() + vy;
                int centerPage = pl.pageIndexAt((vy + va) / 2f);
                float bestOverlap = -1f;
                for (int i = 0; i < pl.pageBounds.size(); i++) {
                    RectF b = pl.pageBounds.get(i);
                    float overlap = Math.max(0f, Math.min(b.bottom, va) - Math.max(b.top, vy));
                    // With the viewport at 0..1000 and pages at 0..600 and 600..1400, the overlaps
                    // are 600 and 400, so page 0 wins. With two overlaps of 500 and page 1
                    // centered, page 1 takes the tie. A bestOverlap starting at -1 makes page 0
                    // win even when nothing overlaps.
                    if (overlap > bestOverlap + 0.5f
                            || (Math.abs(overlap - bestOverlap) <= 0.5f && i == centerPage)) {
                        bestOverlap = overlap;
                        bestPage = i;
                    }
                }
            }
            selectedRect = bestPage;
            PageScrollView panel = activity.followPanel;
            savedScrollY = panel.scrollOffset;
            panel.stopScrolling();
            // The follow view mode is forced to 0 in prefs while annotating. The old value is kept
            // both in savedViewMode and under "annViewMode" so close() can put it back.
            int vm = ScoreUtil.getViewMode();
            if (vm != 0) {
                savedViewMode = vm;
                UiStyle.prefs.edit().putInt("annViewMode", vm)
                   .putInt(PREF_VIEW_MODE, 0)
                   .commit();
            }
            // The player moves to the chosen page only when it differs. The flags set first tell
            // the activity this page change comes from here rather than from scrolling.
            if (bestPage != activity.player.currentPage()) {
                activity.suppressScrollSync = true;
                activity.scrollPending = true;
                activity.player.setPage(bestPage);
            }
            activity.player.scrollDirection = 0;
            activity.lastFooter = "";
            activity.refreshSong();
        }
        // Read after any setPage above, so the storage key matches the page now shown.
        pageIndex = activity.player.currentPage();
        undoList.clear();
        redoList.clear();
        currentStroke = null;
        currentTool = null;

        // The overlay is added to rootLayout's parent with MATCH_PARENT, so it covers the whole
        // score area and receives touches first.
        overlay = new ScoreOverlayView(this, activity, 0);
        ((ViewGroup) activity.rootLayout.getParent())
            .addView(overlay, new ViewGroup.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.MATCH_PARENT));

        railView = new AnnotationToolbar(activity, this);
        overlay.addView(railView, new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT));
        // May run before the overlay is laid out. positionRail falls back to rootLayout's size in
        // that case.
        positionRail();
    }

    /**
     * Always reloads by key. saveToFile writes what load returns for the same key, so edits made
     * on a loaded page reach disk only if load hands back that same object.
     */
    public final ListPair loadCurrentPage() {
        return DrawingStorage.load(pageKey + "#" + pageIndex);
    }

    /**
     * An empty page deletes its file instead of writing one. A non-empty page is written as UTF-8
     * JSON through a temp file and fsync. A crash mid-write therefore leaves the previous file
     * untouched. The canvas is redrawn in every case.
     */
    public final void saveToFile() {
        String key = pageKey;
        int page = pageIndex;
        ListPair data = DrawingStorage.load(key + "#" + page);
        File file = DrawingStorage.pageFile(page, key);
        if (data.isEmpty()) {
            file.delete();
        } else {
            try {
                DrawingStorage.baseDir.mkdirs();
                // Write to a temp file first, then swap it in
                File tmp = new File(DrawingStorage.baseDir, file.getName() + ".tmp");
                try (FileOutputStream stream = new FileOutputStream(tmp)) {
                    stream.write(DrawingStorage.toJson(data).getBytes("UTF-8"));
                    stream.getFD().sync();
                }
                // If the rename fails, the target is deleted and the rename retried. Any I/O error
                // is shown as a message, and the canvas is still redrawn.
                if (!tmp.renameTo(file)) {
                    file.delete();
                    if (!tmp.renameTo(file)) throw new IOException("rename failed");
                }
            } catch (Throwable e) {
                showToast("保存失败");
            }
        }
        invalidateCanvas();
    }

    /**
     * The default spot is centered horizontally, with the rail's bottom edge 90 dp above the
     * overlay's bottom. A saved "annRailPos" of "fx,fy" holds fractions of the overlay size, so
     * "0.5,0.25" puts the rail's center halfway across and a quarter down.
     */
    public final void positionRail() {
        if (railView == null || overlay == null) return;
        int w = overlay.getWidth(), h = overlay.getHeight();
        // Before the first layout pass the overlay reports width 0, so rootLayout's size stands
        // in.
        if (w == 0) { w = activity.rootLayout.getWidth(); h = activity.rootLayout.getHeight(); }
        railView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        float rw = w / 2f, rh = h - railView.getMeasuredHeight() / 2f - 90 * UiStyle.density;
        try {
            String saved = UiStyle.prefs.getString("annRailPos", null);
            if (saved != null) {
                String[] p = saved.split(",");
                rw = Float.parseFloat(p[0]) * w;
                rh = Float.parseFloat(p[1]) * h;
            }
        } catch (Throwable ignored) {}
        moveRail(rw, rh, false);
    }

    /**
     * Places the rail so its center is at the given point, clamped 6 dp inside the overlay.
     * Example at density 1: overlay width 1000, rail width 200, centerX 50. Then 50 - 100 = -50,
     * clamped to 6.
     */
    public final void moveRail(float centerX, float centerY, boolean animate) {
        if (railView == null || overlay == null) return;
        int ow = overlay.getWidth() > 0 ? overlay.getWidth() : activity.rootLayout.getWidth();
        int oh = overlay.getHeight() > 0 ? overlay.getHeight() : activity.rootLayout.getHeight();
        railView.measure(View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED),
                View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
        // The rail is measured unconstrained so its natural size is known even before layout.
        float fw = railView.getMeasuredWidth(), fh = railView.getMeasuredHeight(), m = 6 * UiStyle.density;
        float px = Math.max(m, Math.min(ow - fw - m, centerX - fw / 2f));
        float py = Math.max(m, Math.min(oh - fh - m, centerY - fh / 2f));
        // The immediate path cancels any running move first; otherwise a pending animation would
        // overwrite the new x and y. It also makes sure the rail is fully opaque.
        if (animate) railView.animate().x(px).y(py).setDuration(180).start();
        else {
            railView.animate().cancel();
            railView.setAlpha(1f); railView.setX(px); railView.setY(py);
        }
    }

    /**
     * Handles one event of a gesture and keeps per-gesture state in touchMode. Returns false only
     * to decline a gesture: a down on the activity's add, save or tempo controls, or any later
     * event once the mode is MODE_NONE. originX is added to x only for the half-screen page-swipe
     * test.
     */
    public final boolean handleTouch(MotionEvent event, float originX) {
        int action = event.getActionMasked();
        float x = event.getX(), y = event.getY();

        if (action == MotionEvent.ACTION_DOWN) {
            activity.uiHandler.removeCallbacks(longPressTask);
            // A down while a popup is open only closes it. The rest of that gesture is swallowed
            // so it draws nothing.
            if (popupView != null) { dismissPopup(); touchMode = MODE_UI_CLOSE; return true; }
            if (ScoreActivity.touchInside(event, activity.addButton, activity.saveButton, activity.tempoBadge)) {
                touchMode = MODE_NONE; return false;
            }
            if (activity.pageView.getVisibility() != View.VISIBLE) {
                touchMode = MODE_UI_CLOSE; return true;
            }

            touchDownX = x; touchDownY = y;
            moved = false;
            changed = false;

            float[] coords = toCanvasCoords(x, y);
            // Taken before any edit in this gesture, so undoing restores the page as it was before
            // the finger landed.
            snapshot = loadCurrentPage().copy();

            if (currentTool != null) { touchMode = MODE_STAMP; return true; }
            // A touch outside the page image, beyond the 2 px tolerance, is a page swipe, not ink.
            if (coords[2] == 0) { touchMode = MODE_PAGE_SWIPE; return true; }

            if (!PenPresets.eraserOn) {
                // Converts 6 dp of screen slop into page units by undoing density, zoom and page
                // scale. At density 2, zoom 2 and scale 1.5: 12 / 2 / 1.5 = 4 units.
                float pad = 6 * UiStyle.density / activity.pageView.zoom / coords[3];
                ListPair page = loadCurrentPage();
                // Searches from the last mark to the first, so the mark drawn on top wins where
                // bounds overlap. The loop ends at -1 when nothing is hit.
                int hit = page.second.size() - 1;
                for (; hit >= 0; hit--) {
                    RectF r = MarkRenderer.getMarkBounds(page.second.get(hit));
                    r.inset(-pad, -pad);
                    if (r.contains(coords[0], coords[1])) break;
                }
                selectedIndex = hit;
                if (hit >= 0) {
                    touchMode = MODE_DRAG;
                    originalItem = loadCurrentPage().second.get(selectedIndex);
                    TextAnnotation copy = new TextAnnotation();
                    // Only these fields are copied. A field added to TextAnnotation must also be
                    // copied here, or editing a mark will drop it.
                    copy.id = originalItem.id;
                    copy.text = originalItem.text;
                    copy.note = originalItem.note;
                    copy.color = originalItem.color;
                    copy.posX = originalItem.posX;
                    copy.posY = originalItem.posY;
                    copy.fontSize = originalItem.fontSize;
                    editedItem = copy;
                    // The copy replaces the original in the live list. Drag and resize then change
                    // only the copy, and the untouched original stays available for a cancelled
                    // edit.
                    loadCurrentPage().second.set(selectedIndex, editedItem);
                    dragOffsetX = coords[0] - originalItem.posX;
                    dragOffsetY = coords[1] - originalItem.posY;
                    activity.uiHandler.postDelayed(longPressTask, 600);
                    return true;
                }
            }

            if (PenPresets.eraserOn) {
                touchMode = MODE_ERASE;
                eraseAt(coords);
            } else {
                touchMode = MODE_DRAW;
                PenStyle style = PenPresets.currentPen;
                currentStroke = new Stroke();
                currentStroke.toolName = style.type;
                currentStroke.color = DrawingStorage.parseColor(style.color);
                // Width is divided by page scale but not zoom, so a stroke is style.width dp wide
                // on screen at zoom 1 and grows with zoom. Width 3 at density 2 and scale 0.8
                // gives 7.5 units.
                currentStroke.strokeWidth = style.width * UiStyle.density / coords[3];
                lastStrokeKey = pageKey + "#" + pageIndex;
                currentStroke.addPoint(coords[0], coords[1]);
                invalidateCanvas();
                activity.uiHandler.postDelayed(longPressTask, 600);
            }
            return true;
        }

        // A down that was declined leaves MODE_NONE, so the rest of that gesture is declined too.
        if (touchMode == MODE_NONE) return false;
        // Movement is measured in screen pixels against 6 dp. Crossing that once marks the gesture
        // as moved and cancels the long press for good.
        if (!moved && Math.hypot(x - touchDownX, y - touchDownY) > 6 * UiStyle.density) {
            moved = true; activity.uiHandler.removeCallbacks(longPressTask);
        }

        if (action == MotionEvent.ACTION_MOVE) {
            if (touchMode == MODE_DRAW && currentStroke != null) {
                // One MOVE event can batch several samples. Adding the historical ones first keeps
                // fast strokes and erase sweeps from skipping points.
                for (int i = 0; i < event.getHistorySize(); i++) {
                    float[] c = toCanvasCoords(event.getHistoricalX(i), event.getHistoricalY(i));
                    currentStroke.addPoint(c[0], c[1]);
                }
                float[] c = toCanvasCoords(x, y);
                currentStroke.addPoint(c[0], c[1]);
                invalidateCanvas();
                return true;
            }
            if (touchMode == MODE_ERASE) {
                for (int i = 0; i < event.getHistorySize(); i++) eraseAt(toCanvasCoords(event.getHistoricalX(i), event.getHistoricalY(i)));
                eraseAt(toCanvasCoords(x, y));
                return true;
            }
            // A mark follows the finger only after slop, so a plain tap never nudges it.
            if (touchMode == MODE_DRAG && moved) {
                float[] c = toCanvasCoords(x, y);
                editedItem.posX = c[0] - dragOffsetX;
                editedItem.posY = c[1] - dragOffsetY;
                invalidateCanvas();
                return true;
            }
            if (touchMode == MODE_RESIZE && event.getPointerCount() >= 2 && pinchDistance > 1) {
                // Font size scales by the ratio of current spacing to the spacing at pinch start,
                // clamped to 12..300. Start size 40 with spacing going from 100 to 150 gives 60.
                // The pinchDistance > 1 guard avoids dividing by a near-zero spacing.
                editedItem.fontSize = Math.min(300, Math.max(12, pointerSpacing(event) * pinchStartSize / pinchDistance));
                moved = true; invalidateCanvas(); return true;
            }
            if (touchMode == MODE_TWO_FINGER && event.getPointerCount() >= 2) {
                float d = pointerSpacing(event);
                float nx = (event.getX(0) + event.getX(1)) / 2, ny = (event.getY(0) + event.getY(1)) / 2;
                PageCurlView v = activity.pageView;
                // Zoom is clamped to 0.7..6. Before any spacing was recorded, the ratio is 1.
                float oldZ = v.zoom, newZ = Math.max(0.7f, Math.min(6, oldZ * (pinchDistance > 1 ? d / pinchDistance : 1)));
                float r = newZ / v.zoom;
                // Scales the offset around the pinch midpoint so the point under the fingers stays
                // put. From zoom 1 to 2 with midpoint 500 and offset 0: r = 2, so the offset
                // becomes -500, and screen 500 still maps to (500 + 500) / 2 = 500.
                v.offsetX = r * v.offsetX + (1 - r) * nx;
                v.offsetY = r * v.offsetY + (1 - r) * ny;
                // Panning by the midpoint's movement happens only when zoomed in. At about zoom 1
                // the page stays still.
                if (newZ > 1.01f) { v.offsetX += nx - pinchCenterX; v.offsetY += ny - pinchCenterY; }
                v.zoom = newZ; pinchDistance = d; pinchCenterX = nx; pinchCenterY = ny;
                v.invalidate();
            }
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_DOWN) {
            activity.uiHandler.removeCallbacks(longPressTask);
            // Only the second finger starts a pinch. A third finger or later is ignored.
            if (event.getPointerCount() != 2) return true;
            if (touchMode == MODE_DRAG) {
                touchMode = MODE_RESIZE;
                pinchDistance = pointerSpacing(event);
                pinchStartSize = editedItem.fontSize;
                return true;
            }
            if (touchMode == MODE_UI_CLOSE || touchMode == MODE_STAMP || touchMode == MODE_RESIZE) return true;
            // A second finger cancels the stroke in progress; it was never added to the page.
            // Erasing done so far is saved before the gesture turns into zoom.
            if (touchMode == MODE_DRAW) { currentStroke = null; invalidateCanvas(); }
            if (touchMode == MODE_ERASE && changed) saveToFile();
            touchMode = MODE_TWO_FINGER;
            pinchDistance = pointerSpacing(event);
            pinchCenterX = (event.getX(0) + event.getX(1)) / 2;
            pinchCenterY = (event.getY(0) + event.getY(1)) / 2;
            return true;
        }

        if (action == MotionEvent.ACTION_POINTER_UP) {
            if (touchMode == MODE_TWO_FINGER) {
                // Lifting one finger ends the zoom. resetZoom snaps back to 1 below 1.05, and the
                // remaining finger cannot start drawing.
                resetZoom();
                touchMode = MODE_UI_CLOSE;
                return true;
            }
            if (touchMode == MODE_RESIZE) {
                commitEdit();
                touchMode = MODE_UI_CLOSE;
            }
            return true;
        }

        if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            activity.uiHandler.removeCallbacks(longPressTask);
            // CANCEL still ends the gesture. It drops an unfinished stroke, but erasures already
            // made are saved and a moved mark is committed.
            boolean committed = action == MotionEvent.ACTION_UP;

            if (touchMode == MODE_DRAW && currentStroke != null) {
                Stroke s = currentStroke; currentStroke = null;
                if (committed) {
                    float[] c = toCanvasCoords(x, y);
                    s.addPoint(c[0], c[1]);
                    // snapshot is pushed before the stroke is added, so undo restores the page as
                    // it was without this stroke.
                    pushUndo(snapshot);
                    loadCurrentPage().first.add(s);
                    saveToFile();
                } else invalidateCanvas();
            } else if (touchMode == MODE_ERASE) { if (committed) eraseAt(toCanvasCoords(x, y)); if (changed) saveToFile(); }
            else if (touchMode == MODE_DRAG || touchMode == MODE_RESIZE) commitEdit();
            else if (touchMode == MODE_TWO_FINGER) resetZoom();
            else if (touchMode == MODE_PAGE_SWIPE) {
                // A tap off the page turns back when it lands in the left half and forward in the
                // right half. A swipe that moved does nothing.
                if (committed && !moved) turnPage(x + originX < overlay.getWidth() / 2f ? -1 : 1);
            }
            else if (touchMode == MODE_STAMP) {
                if (committed && !moved) {
                    float[] c = toCanvasCoords(x, y);
                    if (currentTool != null) {
                        // An off-page tap only shows a hint and keeps currentTool, so the next tap
                        // can still place the stamp.
                        if (c[2] == 0) showToast("点谱子上要放的位置"); else {
                            TextAnnotation item = new TextAnnotation();
                            item.text = currentTool;
                            // A "text" stamp carries textDraft as its note, defaults to size 34
                            // (others 40), and takes the current pen's color name.
                            item.note = currentTool.equals("text") ? textDraft : "";
                            item.posX = c[0]; item.posY = c[1];
                            item.fontSize = currentTool.equals("text") ? 34 : 40;
                            item.color = PenPresets.currentPen.color;
                            currentTool = null;
                            pushUndo(snapshot);
                            loadCurrentPage().second.add(item);
                            saveToFile();
                        }
                    }
                }
            }

            // Every gesture end returns to MODE_NONE, so the next down starts from a clean state.
            touchMode = MODE_NONE; return true;
        }
        return true;
    }

    /**
     * Removes every stroke whose ink passes within 10 dp of screen distance of the point. The
     * radius is converted to page units the same way as the hit-test slop, then the stroke's half
     * width is added. The first removal in a gesture pushes the undo snapshot once and sets
     * changed.
     */
    public final void eraseAt(float[] point) {
        ListPair page = loadCurrentPage();
        float radius = 10 * UiStyle.density / activity.pageView.zoom / point[3];
        float px = point[0], py = point[1];
        // Walks backwards so removing index i never shifts strokes still to be checked.
        for (int i = page.first.size() - 1; i >= 0; i--) {
            Stroke s = page.first.get(i);
            float dist = s.strokeWidth / 2f + radius;
            boolean hit = false;
            // pointCount counts floats, with x and y interleaved. So 2 means a single dot, tested
            // by its distance to that one point.
            if (s.pointCount == 2) hit = Math.hypot(s.points[0] - px, s.points[1] - py) <= dist;
            else for (int j = 0; j + 3 < s.pointCount; j += 2) {
                // Distance from the point to the segment (x1,y1)-(x2,y2)
                float x1 = s.points[j], y1 = s.points[j + 1];
                float dx = s.points[j + 2] - x1, dy = s.points[j + 3] - y1;
                float lenSq = dy * dy + dx * dx;
                float t = 0f;
                // A zero-length segment keeps t at 0, so the distance is measured to its start
                // point.
                if (!(lenSq <= 0f)) {
                    t = Math.max(0f, Math.min(1f, ((py - y1) * dy + (px - x1) * dx) / lenSq));
                }
                // Example: a segment from (0,0) to (10,0) and a point at (5,3). Then t = 0.5, the
                // foot of the perpendicular is (5,0), and the distance is 3.
                if ((float) Math.hypot(px - (dx * t + x1), py - (t * dy + y1)) <= dist) { hit = true; break; }
            }
            if (hit) { if (!changed) { pushUndo(snapshot); changed = true; } page.first.remove(i); }
        }
        if (changed) invalidateCanvas();
    }

    /**
     * A mark that moved or was resized is already in the list as the copy. It only needs the undo
     * entry and a save. A tap that never moved puts the original back, but only if the slot still
     * holds the copy, and saves nothing.
     */
    public final void commitEdit() {
        if (editedItem == null) return;
        if (moved) { pushUndo(snapshot); saveToFile(); }
        else {
            ListPair p = loadCurrentPage();
            if (selectedIndex < p.second.size() && p.second.get(selectedIndex) == editedItem) {
                p.second.set(selectedIndex, originalItem);
            }
            invalidateCanvas();
        }
        editedItem = null;
        originalItem = null;
    }

    public final void showPanel(String panel) {
        // Builds one of four popups and places it next to the rail. The listener helper built from
        // this controller and the panel name is handed to the controls. An unknown panel name
        // returns before anything is added.
        ConfigImportTask rebuild = new ConfigImportTask(this, panel);
        int screenWidth = overlay.getWidth();
        int screenHeight = overlay.getHeight();
        View content;
        float maxWidth;
        String anchor;

        switch (panel) {
            case "stamps": {
                // Six per row when landscapeMode is set and the overlay is taller than wide, nine
                // otherwise. With 9 per row, the 34 stamps fill rows of 9, 9, 9 and 7.
                int perRow = UiStyle.landscapeMode && screenWidth < screenHeight ? 6 : 9;
                StateAdapter addStamp = new StateAdapter(this);
                LinearLayout col = new LinearLayout(activity);
                col.setOrientation(LinearLayout.VERTICAL);
                col.setPadding(UiStyle.dp(10), UiStyle.dp(10), UiStyle.dp(10), UiStyle.dp(10));
                ViewGroup row = null;
                String[][] stamps = MarkRenderer.markNames;
                for (int i = 0; i < 34; i++) {
                    int column = i % perRow;
                    // A new row starts at each multiple of perRow. Only rows after the first get a
                    // top margin, so the grid has no extra gap above it.
                    if (column == 0) {
                        row = new LinearLayout(activity);
                        LinearLayout.LayoutParams rowParams = new LinearLayout.LayoutParams(-2, -2);
                        if (i > 0) {
                            rowParams.topMargin = UiStyle.dp(6);
                        }
                        col.addView(row, rowParams);
                    }
                    String kind = stamps[i][0];
                    TextAnnotation item = new TextAnnotation();
                    item.text = kind;
                    item.color = "black";
                    View stampView = new LoadingIndicator(activity, item);
                    stampView.setBackground(UiStyle.createRoundedBackground(0xFFF2F2F7, 8));
                    stampView.setContentDescription(stamps[i][1]);
                    stampView.setOnClickListener(new ClickHandler(addStamp, kind, 2));
                    UiStyle.setPressFeedback(stampView);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiStyle.dp(52), UiStyle.dp(44));
                    if (column > 0) {
                        lp.leftMargin = UiStyle.dp(6);
                    }
                    row.addView(stampView, lp);
                }
                // maxWidth 0 makes the popup size itself to the grid instead of taking a fixed
                // width.
                maxWidth = 0;
                anchor = "stamp";
                content = col;
                break;
            }
            case "quick": {
                TaskRunnable2 deletePen = new TaskRunnable2(this, 3);
                LinearLayout col = PenPresets.createColumn(activity, 14);
                LinearLayout typeRow = new LinearLayout(activity);
                String[][] types = {{"pen", "笔"}, {"marker", "荧光"}, {"pencil", "铅笔"}};
                for (int i = 0; i < 3; i++) {
                    String key = types[i][0];
                    LinearLayout.LayoutParams col2 = new LinearLayout.LayoutParams(0, UiStyle.dp(44), 1);
                    if (i > 0) {
                        col2.leftMargin = UiStyle.dp(8);
                    }
                    String label = types[i][1];
                    int checked = PenPresets.currentPen.type.equals(key) ? 1 : 0;
                    EventTask pick = new EventTask(key, rebuild, 0);
                    TextView view2 = UiStyle.createTextView(activity, label, 14, Color.BLACK, checked);
                    view2.setGravity(Gravity.CENTER);
                    view2.setBackground(UiStyle.createRoundedBackground(checked != 0 ? UiStyle.withAlpha(0xFF007AFF, 0.18f) : 0xFFF2F2F7, 8));
                    view2.setOnClickListener(new RunnableClickListener(1, pick));
                    typeRow.addView(view2, col2);
                }
                col.addView(typeRow, new LinearLayout.LayoutParams(-1, -2));

                SwitchView2 widthSlider = new SwitchView2(activity, false);
                col.addView(widthSlider, PenPresets.marginParams(-1, UiStyle.dp(40), 14));
                TextView valueLabel = UiStyle.createTextView(activity, "粗细 " + PenPresets.formatWidth(), 12, 0x993C3C43, 0);
                valueLabel.setFontFeatureSettings("tnum");
                valueLabel.setGravity(Gravity.CENTER);
                col.addView(PenPresets.createWidthSlider(activity, new LabelUpdater(widthSlider, valueLabel, 2)), PenPresets.marginParams(-1, UiStyle.dp(32), 12));
                col.addView(valueLabel, PenPresets.marginParams(-1, -2, 2));

                LinearLayout colors = new LinearLayout(activity);
                colors.setOrientation(LinearLayout.VERTICAL);
                // Seven colors in rows of four. Row 0 holds colors 0..3 and row 4 holds colors
                // 4..6.
                for (int row = 0; row < 7; row += 4) {
                    LinearLayout rowItem = new LinearLayout(activity);
                    for (int i = row; i < Math.min(7, row + 4); i++) {
                        String name = PenPresets.PEN_COLORS[i];
                        CallbackRunnable act = new CallbackRunnable(1, rebuild);
                        boolean checked = PenPresets.currentPen.color.equalsIgnoreCase(name);
                        SwitchView s = new SwitchView(activity, 30, name, checked);
                        s.setOnClickListener(new ClickHandler(name, act, 1));
                        rowItem.addView(s, new LinearLayout.LayoutParams(UiStyle.dp(44), UiStyle.dp(40)));
                    }
                    colors.addView(rowItem);
                }
                col.addView(colors, PenPresets.marginParams(-2, -2, 12));

                TextView deleteBtn = UiStyle.createTextView(activity, "删掉这支笔", 13, 0xFFFF3B30, 0);
                deleteBtn.setGravity(Gravity.CENTER);
                deleteBtn.setPadding(0, UiStyle.dp(10), 0, UiStyle.dp(4));
                deleteBtn.setOnClickListener(new RunnableClickListener(0, deletePen));
                UiStyle.setPressFeedback(deleteBtn);
                col.addView(deleteBtn, PenPresets.marginParams(-1, -2, 6));

                anchor = PenPresets.currentToolKey();
                maxWidth = 210;
                content = col;
                break;
            }
            case "width": {
                LinearLayout col = PenPresets.createColumn(activity, 18);
                SwitchView2 widthSlider = new SwitchView2(activity, false);
                col.addView(widthSlider, new LinearLayout.LayoutParams(-1, UiStyle.dp(50)));
                LinearLayout widthRow = new LinearLayout(activity);
                widthRow.setGravity(Gravity.CENTER_VERTICAL);
                TextView valueLabel = UiStyle.createTextView(activity, PenPresets.formatWidth(), 16, Color.BLACK, 0);
                valueLabel.setFontFeatureSettings("tnum");
                valueLabel.setGravity(Gravity.CENTER);
                widthRow.addView(UiStyle.createTextView(activity, "−", 20, Color.BLACK, 0));
                widthRow.addView(PenPresets.createWidthSlider(activity, new LabelUpdater(widthSlider, valueLabel, 0)), new LinearLayout.LayoutParams(0, UiStyle.dp(36), 1));
                widthRow.addView(UiStyle.createTextView(activity, "＋", 18, Color.BLACK, 0));
                widthRow.addView(valueLabel, new LinearLayout.LayoutParams(UiStyle.dp(44), -2));
                col.addView(widthRow, PenPresets.marginParams(-1, -2, 16));

                LinearLayout swatches = new LinearLayout(activity);
                String[] names = {"细", "中", "粗"};
                // Presets are 8, 18 and 30 for markers and 1.5, 3 and 6 otherwise. A swatch is
                // highlighted when the current width is within 0.01 of its value.
                float[] values = PenPresets.currentPen.isMarker() ? new float[]{8, 18, 30} : new float[]{1.5f, 3, 6};
                for (int i = 0; i < 3; i++) {
                    float value = values[i];
                    boolean active = Math.abs(PenPresets.currentPen.width - value) < 0.01f;
                    // Preview dot height in dp, clamped to 2..14. Pen width 3 gives 4.8, and
                    // marker width 30 gives 13.5.
                    float dot = Math.max(2, Math.min(14, (PenPresets.currentPen.isMarker() ? 0.45f : 1.6f) * value));
                    LinearLayout item = new LinearLayout(activity);
                    item.setOrientation(LinearLayout.VERTICAL);
                    item.setGravity(Gravity.CENTER);
                    item.setBackground(active
                            ? UiStyle.createStrokedBackground(0xFFF2F2F7, 10, 0xFF007AFF, 2.5f)
                            : UiStyle.createRoundedBackground(0xFFF2F2F7, 10));
                    View dotView = new View(activity);
                    dotView.setBackground(UiStyle.createRoundedBackground(DrawingStorage.parseColor(PenPresets.currentPen.color), dot / 2));
                    item.addView(dotView, new LinearLayout.LayoutParams(UiStyle.dp(44), Math.max(1, UiStyle.dp(dot))));
                    item.addView(UiStyle.createTextView(activity, names[i], 15, Color.BLACK, 0), PenPresets.marginParams(-2, -2, 6));
                    item.setOnClickListener(new ValueClickListener2(value, rebuild));
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(0, UiStyle.dp(54), 1);
                    if (i > 0) {
                        lp.leftMargin = UiStyle.dp(12);
                    }
                    swatches.addView(item, lp);
                }
                col.addView(swatches, PenPresets.marginParams(-1, -2, 16));
                anchor = panel;
                maxWidth = 340;
                content = col;
                break;
            }
            case "settings": {
                LinearLayout col = PenPresets.createColumn(activity, 20);
                String[] toolIds = {"pen", "marker", "pencil"};
                // Segment index: 1 for marker, 2 for pencil, 0 for anything else. This matches the
                // order of toolIds.
                int selected = PenPresets.currentPen.isMarker() ? 1 : (PenPresets.currentPen.type.equals("pencil") ? 2 : 0);
                SegmentedControl2 segment = new SegmentedControl2(activity, new String[]{"笔", "荧光笔", "铅笔"}, selected);
                segment.onChange = new DispatchTask2(toolIds, segment, rebuild, 0);
                col.addView(segment, new LinearLayout.LayoutParams(-1, UiStyle.dp(36)));

                SwitchView2 sizeSlider = new SwitchView2(activity, true);
                col.addView(sizeSlider, PenPresets.marginParams(-1, UiStyle.dp(70), 18));
                LinearLayout rowSize = new LinearLayout(activity);
                rowSize.setGravity(Gravity.CENTER_VERTICAL);
                TextView valueLabel = UiStyle.createTextView(activity, PenPresets.formatWidth(), 16, Color.BLACK, 0);
                valueLabel.setFontFeatureSettings("tnum");
                valueLabel.setGravity(Gravity.CENTER);
                rowSize.addView(UiStyle.createTextView(activity, "粗细", 16, Color.BLACK, 0), new LinearLayout.LayoutParams(UiStyle.dp(44), -2));
                rowSize.addView(PenPresets.createWidthSlider(activity, new LabelUpdater(sizeSlider, valueLabel, 1)), new LinearLayout.LayoutParams(0, UiStyle.dp(36), 1));
                rowSize.addView(valueLabel, new LinearLayout.LayoutParams(UiStyle.dp(44), -2));
                col.addView(rowSize, PenPresets.marginParams(-1, -2, 18));

                LinearLayout colorPanel = new LinearLayout(activity);
                colorPanel.setGravity(Gravity.CENTER_VERTICAL);
                colorPanel.addView(UiStyle.createTextView(activity, "颜色", 16, Color.BLACK, 0), new LinearLayout.LayoutParams(UiStyle.dp(44), -2));
                for (int i = 0; i < 7; i++) {
                    String colorName = PenPresets.PEN_COLORS[i];
                    CallbackRunnable act = new CallbackRunnable(0, rebuild);
                    boolean checked = PenPresets.currentPen.color.equalsIgnoreCase(colorName);
                    SwitchView s = new SwitchView(activity, 28, colorName, checked);
                    s.setOnClickListener(new ClickHandler(colorName, act, 1));
                    colorPanel.addView(s, new LinearLayout.LayoutParams(0, UiStyle.dp(40), 1));
                }
                col.addView(colorPanel, PenPresets.marginParams(-1, -2, 18));

                LinearLayout saveBtn = UiStyle.createIconRow(activity, "star", "存成常用笔（工具条上一键切换）", -1, 15);
                saveBtn.setGravity(Gravity.CENTER);
                saveBtn.setBackground(UiStyle.createRoundedBackground(0xFF007AFF, 10));
                saveBtn.setOnClickListener(new ActionClickListener2(rebuild, 0));
                UiStyle.setPressFeedback(saveBtn);
                col.addView(saveBtn, PenPresets.marginParams(-1, UiStyle.dp(44), 18));

                // The saved-pen row appears only when presets exist. Each entry is marked when it
                // matches the current pen's style.
                if (!PenPresets.presets.isEmpty()) {
                    col.addView(UiStyle.createTextView(activity, "常用笔（长按删除）", 13, 0x993C3C43, 0), PenPresets.marginParams(-2, -2, 18));
                    HorizontalScrollView scroll = new HorizontalScrollView(activity);
                    scroll.setHorizontalScrollBarEnabled(false);
                    LinearLayout row = new LinearLayout(activity);
                    for (int i = 0; i < PenPresets.presets.size(); i++) {
                        PenStyle pen = PenPresets.presets.get(i);
                        boolean current = pen.sameStyle(PenPresets.currentPen);
                        LinearLayout item = new LinearLayout(activity);
                        item.setOrientation(LinearLayout.VERTICAL);
                        item.setGravity(Gravity.CENTER);
                        item.setBackground(current
                                ? UiStyle.createStrokedBackground(0xFFF2F2F7, 8, 0xFF007AFF, 2.5f)
                                : UiStyle.createRoundedBackground(0xFFF2F2F7, 8));
                        // The preset dot uses the raw width clamped to 2..16 dp, unlike the
                        // per-tool factor used in the width panel.
                        float dot = Math.max(2, Math.min(16, pen.width));
                        View dotView = new View(activity);
                        dotView.setBackground(UiStyle.createRoundedBackground(pen.getColorWithAlpha(0.60f), dot / 2));
                        item.addView(dotView, new LinearLayout.LayoutParams(UiStyle.dp(40), Math.max(1, UiStyle.dp(dot))));
                        item.addView(UiStyle.createTextView(activity, pen.isMarker() ? "荧光" : (pen.type.equals("pencil") ? "铅笔" : "笔"), 11, Color.BLACK, 0), PenPresets.marginParams(-2, -2, 4));
                        item.setOnClickListener(new ClickHandler(pen, rebuild, 0));
                        item.setOnLongClickListener(new ItemLongClickListener(pen, rebuild, 0));
                        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(UiStyle.dp(56), UiStyle.dp(46));
                        if (i > 0) {
                            lp.leftMargin = UiStyle.dp(10);
                        }
                        row.addView(item, lp);
                    }
                    scroll.addView(row);
                    col.addView(scroll, PenPresets.marginParams(-1, -2, 8));
                }
                anchor = panel;
                maxWidth = 420;
                content = col;
                break;
            }
            default:
                return;
        }

        ScrollView wrap = new ScrollView(activity);
        wrap.setBackground(UiStyle.createRoundedBackground(0xF8FFFFFF, 14));
        wrap.setElevation(10 * UiStyle.density);
        wrap.setClickable(true);
        wrap.setClipToOutline(true);
        wrap.addView(content, new FrameLayout.LayoutParams(-1, -2));

        int margin = UiStyle.dp(8);
        // Fixed-width panels take dp(maxWidth), capped at the overlay width minus both 8 dp
        // margins. The stamp grid is only capped, at AT_MOST.
        int widthMeasure = maxWidth > 0
                ? View.MeasureSpec.makeMeasureSpec(Math.min(UiStyle.dp(maxWidth), screenWidth - margin * 2), View.MeasureSpec.EXACTLY)
                : View.MeasureSpec.makeMeasureSpec(screenWidth - margin * 2, View.MeasureSpec.AT_MOST);
        // content was already added with MATCH_PARENT width. For the self-sizing grid it is
        // re-added with WRAP_CONTENT, so the measured width follows the grid.
        if (maxWidth == 0) {
            wrap.removeAllViews();
        }
        if (maxWidth == 0) {
            wrap.addView(content, new FrameLayout.LayoutParams(-2, -2));
        }
        // Height is capped to the overlay minus margins. A taller panel scrolls inside the
        // ScrollView.
        wrap.measure(widthMeasure, View.MeasureSpec.makeMeasureSpec(screenHeight - margin * 2, View.MeasureSpec.AT_MOST));

        int panelWidth = wrap.getMeasuredWidth();
        int panelHeight = wrap.getMeasuredHeight();
        float railX = railView.getX(), railY = railView.getY();
        float railWidth = railView.getWidth(), railHeight = railView.getHeight();
        float railCenter = railWidth / 2 + railX;
        // Aims the popup under the toolbar button for the anchor key. Screen locations are
        // subtracted to get x in overlay coordinates. A button that is missing or not yet laid out
        // falls back to the rail's center.
        View anchorView = (View) railView.buttons.get(anchor);
        if (anchorView != null && anchorView.getWidth() > 0) {
            int[] loc = new int[2];
            int[] ov = new int[2];
            anchorView.getLocationOnScreen(loc);
            overlay.getLocationOnScreen(ov);
            railCenter = anchorView.getWidth() / 2f + (loc[0] - ov[0]);
        }

        // Open above the rail when it sits in the lower half, else below it
        float below = railY + railHeight + margin;
        // With overlay height 1000 and a rail at y 800 with height 100, the rail's center at 850
        // is past 500. The popup opens at 800 - 8 - panelHeight.
        float above = railY - margin - panelHeight;
        float top = railHeight / 2f + railY > screenHeight / 2f ? above : below;
        // Both axes are clamped inside the margins, so a panel near an edge slides inward rather
        // than leaving the overlay.
        float panelY = Math.max(margin, Math.min(screenHeight - panelHeight - margin, top));
        float panelX = Math.max(margin, Math.min(screenWidth - panelWidth - margin, railCenter - panelWidth / 2f));
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(panelWidth, panelHeight);
        overlay.addView(wrap, lp);
        wrap.setX(panelX);
        wrap.setY(panelY);
        popupView = wrap;
        currentPanel = panel;
    }

    /**
     * Resets the panel fields even when no popup is attached, so callers can call it
     * unconditionally.
     */
    public final void dismissPopup() {
        if (popupView != null && popupView.getParent() != null) {
            ((ViewGroup) popupView.getParent()).removeView(popupView);
        }
        popupView = null;
        currentPanel = "";
    }

    /**
     * After close() there is no overlay, so the message goes through the activity instead. Inside
     * the overlay one label is reused. Each call restarts the fade: fully visible for 1.6 s, then
     * fading out over 0.3 s.
     */
    public final void showToast(String msg) {
        if (overlay == null) {
            activity.showToast(msg);
        } else {
            if (toastView == null) {
                toastView = UiStyle.createTextView(activity, "", 16, 0xffffffff, 1);
                toastView.setBackground(UiStyle.createRoundedBackground(0xBF000000, 12));
                toastView.setPadding(UiStyle.dp(12), UiStyle.dp(7), UiStyle.dp(12), UiStyle.dp(7));
                FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(-2, -2, Gravity.CENTER_HORIZONTAL | Gravity.BOTTOM);
                lp.bottomMargin = UiStyle.dp(140);
                overlay.addView(toastView, lp);
            }
            toastView.setText(msg);
            toastView.animate().cancel();
            toastView.setAlpha(1);
            toastView.animate().alpha(0).setStartDelay(1600).setDuration(300).start();
        }
    }

    /**
     * A new edit clears redo, since redo steps no longer follow from the current page.
     */
    public final void pushUndo(ListPair snap) {
        undoList.add(snap);
        redoList.clear();
        if (undoList.size() > MAX_HISTORY) undoList.remove(0);
    }

    /**
     * Moves one step from `from` to `to`, so the same code serves both directions depending on
     * which list is passed first. The live page is copied onto `to`, then the top entry of `from`
     * replaces the page's lists. New ArrayLists keep later edits from changing the stored entry.
     * An empty `from` only shows `empty`.
     */
    public final void undo(String empty, ArrayList<ListPair> from, ArrayList<ListPair> to) {
        if (from.isEmpty()) { showToast(empty); return; }
        ListPair next = loadCurrentPage();
        to.add(next.copy());
        ListPair prev = from.remove(from.size() - 1);
        next.first = new ArrayList<Stroke>(prev.first);
        next.second = new ArrayList<TextAnnotation>(prev.second);
        saveToFile();
    }

    /**
     * The page count is read from the song's PDF and floored at 1. A move past either end shows
     * the first-page or last-page message and changes nothing. Otherwise zoom is reset without
     * animation before the page changes, and the 1-based "n/total" position is shown.
     */
    public final void turnPage(int delta) {
        if (!active) return;
        int total = Math.max(1, PdfPageRenderer.getPageCount(activity.player.pdfFile(pageKey)));
        int next = activity.player.currentPage() + delta;
        if (next < 0 || next >= total) {
            showToast(delta < 0 ? "已经是第一页" : "已经是最后一页");
            return;
        }
        dismissPopup();
        activity.setZoom(1, 0, 0, false);
        activity.suppressScrollSync = true;
        activity.player.setPage(next);
        showToast("第 " + (next + 1) + "/" + total + " 页");
    }

    /**
     * Below 1.05 the page snaps back to zoom 1 with no offset. Otherwise the current zoom and
     * offset are applied again through the activity with animation.
     */
    public final void resetZoom() {
        PageCurlView v = activity.pageView;
        float zoom = v.zoom;
        if (zoom < 1.05f) {
            activity.setZoom(1, 0, 0, true);
        } else {
            activity.setZoom(zoom, v.offsetX, v.offsetY, true);
        }
    }

    // Returns {x, y, 1 if on the page else 0, scale} in page units of CANVAS_SIZE across
    public final float[] toCanvasCoords(float screenX, float screenY) {
        PageCurlView v = activity.pageView;
        float zoom = v.zoom;
        // Removes the view's pan and zoom to get unzoomed view coordinates.
        PointF pt = new PointF((screenX - v.offsetX) / zoom, (screenY - v.offsetY) / zoom);
        RectF img = activity.pageView.getDrawRect(activity.pageView.currentBitmap);
        // One page unit is 1/1000 of the drawn image width. The 0.001 floor avoids dividing by
        // zero when the draw rect is empty. Example: image left 100, width 800, zoom 1, offset 0
        // gives scale 0.8, and screen x 500 maps to (500 - 100) / 0.8 = 500.
        float scale = Math.max(CANVAS_MIN, img.width() / CANVAS_SIZE);
        // The 2 px tolerance counts touches just on the image edge as on the page.
        boolean inside = pt.x >= img.left - 2 && pt.x <= img.right + 2
                && pt.y >= img.top - 2 && pt.y <= img.bottom + 2;
        return new float[]{(pt.x - img.left) / scale, (pt.y - img.top) / scale, inside ? 1 : 0, scale};
    }

    public final void invalidateCanvas() {
        activity.pageView.invalidate();
    }

    /**
     * Uses pointers 0 and 1 only, so the caller must have at least two pointers down.
     */
    public static float pointerSpacing(MotionEvent event) {
        float dx = event.getX(0) - event.getX(1), dy = event.getY(0) - event.getY(1);
        return (float) Math.hypot(dx, dy);
    }

    private static final int CANVAS_SIZE = 1000;
    private static final float CANVAS_MIN = 0.001f;

    /**
     * Draws in page units. The canvas is clipped to clip, moved to the image's top-left, and
     * scaled by canvasScale. Saved strokes draw first, then the live stroke, then every mark, so
     * marks sit above all ink. save/restore undoes the clip and transform for the caller.
     */
    public static void drawAnnotations(Canvas canvas, ListPair page, Stroke current,
                                       float imgLeft, float imgTop, float canvasScale, RectF clip) {
        Paint p = new Paint(Paint.ANTI_ALIAS_FLAG);
        canvas.save();
        canvas.clipRect(clip);
        canvas.translate(imgLeft, imgTop);
        canvas.scale(canvasScale, canvasScale);
        for (int i = 0; i < page.first.size(); i++) drawStroke(canvas, page.first.get(i), p);
        if (current != null) drawStroke(canvas, current, p);
        if (!page.second.isEmpty()) {
            MarkRenderer renderer = new MarkRenderer();
            for (int i = 0; i < page.second.size(); i++) {
                TextAnnotation item = page.second.get(i);
                renderer.drawMark(canvas, item, MarkRenderer.getMarkBounds(item));
            }
        }
        canvas.restore();
    }

    /**
     * The paint is reused across strokes, so every property this stroke needs is set here. The
     * xfermode is cleared at the end so the next non-marker stroke draws normally.
     */
    public static void drawStroke(Canvas canvas, Stroke edge, Paint paint) {
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeWidth(edge.strokeWidth);

        // Marker ink is drawn at 55% opacity, pencil at 75%, and anything else at the stored color
        // unchanged.
        int color;
        if (edge.toolName.equals("marker")) {
            color = UiStyle.withAlpha(edge.color, 0.55f);
        } else if (edge.toolName.equals("pencil")) {
            color = UiStyle.withAlpha(edge.color, 0.75f);
        } else {
            color = edge.color;
        }
        paint.setColor(color);

        boolean isMarker = edge.toolName.equals("marker");
        paint.setXfermode(isMarker ? darkenXfermode : null);

        // Rebuild the cached path only when points were added since the last draw
        Path path = edge.path;
        if (path == null || edge.pointerId != edge.pointCount) {
            path = new Path();
            // Fewer than one point leaves an empty path. A single point gets a 0.1-unit line so
            // the round cap paints a dot.
            if (edge.pointCount >= 2) {
                path.moveTo(edge.points[0], edge.points[1]);
                if (edge.pointCount == 2) {
                    path.lineTo(edge.points[0] + 0.1f, edge.points[1] + 0.1f);
                } else if (edge.pointCount == 4) {
                    path.lineTo(edge.points[2], edge.points[3]);
                } else {
                    // Each interior point is a control point, and each curve ends at the midpoint
                    // to the next point, which smooths the corners. With three points P0, P1 and
                    // P2, the path moves to P0, curves through P1 to the midpoint of P1 and P2,
                    // then lines to P2.
                    for (int i = 2; i + 3 < edge.pointCount; i += 2) {
                        float ex = (edge.points[i] + edge.points[i + 2]) / 2;
                        float ey = (edge.points[i + 1] + edge.points[i + 3]) / 2;
                        path.quadTo(edge.points[i], edge.points[i + 1], ex, ey);
                    }
                    path.lineTo(edge.points[edge.pointCount - 2], edge.points[edge.pointCount - 1]);
                }
            }
            edge.path = path;
            // Records how many floats the cached path covers. The next draw rebuilds the path only
            // after points are added.
            edge.pointerId = edge.pointCount;
        }
        canvas.drawPath(path, paint);
        paint.setXfermode(null);
    }
}

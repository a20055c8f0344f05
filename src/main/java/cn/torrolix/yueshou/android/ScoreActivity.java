/*
 * Displays PDF scores either one page at a time in a page-curl view or as a vertical strip of
 * pages in a scroll view, and runs a follow mode that moves a cursor through the measures in step
 * with the metronome tempo. refreshSong is the hub: it resolves the active song to a file, loads
 * that song's tempo, picks the view, renders and annotates pages, and queues neighbouring pages
 * for prefetch. Follow timing rests on two fields: baseStep names a step in followSteps and
 * nextBeatTime is the monotonic time at which that step begins. updateFollow, driven by the frame
 * callback, turns the elapsed time into a step with locateBeat. refreshUi and layoutOverlays lay
 * out the floating controls and reserve space below the pages for them. onCreate must build the
 * view tree before any of this runs, and refreshSong does nothing until the root view has a width.
 */
package cn.torrolix.yueshou.android;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.res.Configuration;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.PointF;
import android.graphics.RectF;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Choreographer;
import android.view.GestureDetector;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.VelocityTracker;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowInsets;
import android.view.WindowInsetsController;
import android.view.WindowManager;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.DecelerateInterpolator;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONObject;

import unnamed.KeyState;
import unnamed.KeyboardPanel;
import unnamed.VersionPreviewPanel;
import unnamed.PenStyle;
import unnamed.PageCurlView;
import unnamed.ClipboardImportHint;
import unnamed.PenPresets;
import unnamed.ScoreMenuHandler;
import unnamed.PdfPageRenderer;
import unnamed.SelectionBox;
import unnamed.HighlightIcon;
import unnamed.ScoreGroup;
import unnamed.ScoreActivityTask;
import unnamed.BarCache;
import unnamed.WindowInsetsHelper;
import unnamed.UiScale;
import unnamed.PdfCacheCleaner;
import unnamed.FollowArmTask;
import unnamed.DelayedAction2;
import unnamed.BarAnimationListener;
import unnamed.ScoreLongClickListener;
import unnamed.RecentMap;
import unnamed.ScoreGestureListener;
import unnamed.ScoreScaleListener;
import unnamed.ScoreFrameCallback;
import unnamed.PageScrollView;
import unnamed.PdfLibrary;
import unnamed.ScoreUtil;
import unnamed.ActionItem;
import unnamed.TaskRunnable2;
import unnamed.ScoreClickListener;
import unnamed.PendingFlushTask;
import unnamed.ValueClickListener;
import unnamed.ShopLicense;
import unnamed.SummedAreaGrid;
import unnamed.DispatchRunnable2;
import unnamed.Metronome;
import unnamed.ChordNameFormatter;
import unnamed.ScoreOverlayView;
import unnamed.BpmInputDialog;
import unnamed.WindowCallbackProxy;
import unnamed.ActivityActionTask;
import unnamed.ScoreSession;
import unnamed.AnnotationController;
import unnamed.ToolbarView;
import unnamed.DrawingStorage;
import unnamed.TransposeButton;
import unnamed.DispatchTask2;
import unnamed.CallbackTask;
import unnamed.ProgramSender;
import unnamed.NoteKeypadView;
import unnamed.IconDrawable;
import unnamed.MidiUtil;
import unnamed.ScorePanelView;
import unnamed.UiStyle;
import unnamed.EventTask;
import unnamed.PlaylistData;
import unnamed.ModelHolder;
import unnamed.StringBuilders;
import unnamed.SongEntry;
import unnamed.ClipboardCheckTask;

public class ScoreActivity extends Activity {

    /**
     * Non-null only while the song panel is open; refreshUi, openMenu, touch dispatch and back
     * handling all check it so that other overlays and gestures stay out of the way.
     */
    public ScorePanelView songPanel;
    /**
     * The tempo input dialog while it is shown; showStartPrompt opens no second one while this is
     * set, and key presses are swallowed.
     */
    public BpmInputDialog inputOverlay;
    /**
     * One-pixel focusable view that takes focus back after panels close, so that
     * dispatchKeyEvent's EditText check no longer matches and the direction keys reach onKeyDown.
     */
    public View focusSink;
    /**
     * Song identity as "title|singer" from the last successful refreshSong; a match with the
     * active song lets refreshSong keep the current path while following, or when the file can no
     * longer be resolved but still exists.
     */
    public String lastKey;
    /**
     * Resolved score path of the shown song, or null while a hint text is shown; most follow and
     * UI logic treats null as "no score".
     */
    public String currentPath;
    /**
     * When true, the next scroll-view refresh does not scroll to the player's page; refreshSong
     * clears it on every scroll-view pass.
     */
    public boolean suppressScrollSync;
    /**
     * True while the follow clock is set up; with standby it may still be paused rather than
     * running.
     */
    public boolean following;
    /**
     * Follow is armed but the clock is held: nextBeatTime sits about a million seconds ahead until
     * endStandby or a jump starts it.
     */
    public boolean standby;
    /**
     * The user asked to start following but the start measure is not fixed yet; startFollow turns
     * it into selectedStart.
     */
    public boolean waitingStart;
    public boolean selectedStart;
    /**
     * Set when updateFollow turns the page itself, so the refreshSong that follows does not
     * re-anchor the clock to the new page.
     */
    public boolean scrollPending;
    /**
     * While a start is being chosen, overrides the followScroll preference in followActive; null
     * means no override.
     */
    public Boolean followOverride;
    /**
     * Monotonic time before which updateFollow does not auto-scroll the strip; Double.MAX_VALUE in
     * standby so a manual scroll holds until the start.
     */
    public double holdUntil;
    /**
     * Index into followSteps at which the time in nextBeatTime begins; locateBeat always counts
     * forward from here.
     */
    public int baseStep;
    /**
     * Monotonic seconds at which step baseStep starts; a future value gives a count-in, a value
     * far in the future freezes the cursor.
     */
    public double nextBeatTime;
    public ScoreSession player;
    /**
     * Guards startFollow so the frame callback is posted only once per run; stopFollow clears it.
     */
    public boolean frameScheduled;
    public Metronome tempo;
    /**
     * False until the first onResume; every later resume reloads the library.
     */
    public boolean resumed;
    public BarCache followCache;
    public int lastWidthState;
    public int lastHeightState;
    /**
     * Bottom margin currently applied to pageView; pageHeight subtracts it, so rendered pages end
     * above the bottom controls.
     */
    public int bottomInset;
    public ScoreOverlayView rootLayout;
    public PageCurlView pageView;
    public PageScrollView followPanel;
    public TextView hintText;
    public GestureDetector gestureDetector;
    public TextView positionText;
    public ScaleGestureDetector scaleDetector;
    public TextView tempoBadge;
    /**
     * Decided on each ACTION_DOWN: true only when the touch starts outside every floating control
     * and no panel, dialog, keypad or shop overlay is open. It gates both the edge-swipe page turn
     * and the gesture detectors.
     */
    public boolean edgeSwipe;
    public TextView addButton;
    /**
     * Cleared on each ACTION_DOWN; while true, no swipe turn can start.
     */
    public boolean swipeBlocked;
    public TextView saveButton;
    public TextView statusButton;
    /**
     * True from the moment a swipe page turn takes over the gesture until its up or cancel.
     */
    public boolean swipeActive;
    public TextView tempoToast;
    /**
     * When true, the next paged refresh draws the page without a turn animation; refreshSong
     * clears it after use.
     */
    public boolean skipFade;
    public TextView messageView;
    /**
     * Direction of the current swipe turn: 1 forward, -1 back.
     */
    public int swipeDirection;
    public TextView minusButton;
    public float touchStartX;
    public TextView plusButton;
    public float touchStartY;
    public TextView repositionButton;
    public VelocityTracker velocityTracker;
    public ImageView metronomeButton;
    public TransposeButton bottomBar;
    /**
     * Whole beats left before the music starts, shown in the status button; zero when there is no
     * count-in.
     */
    public int countInBeats;
    public ToolbarView menuPopup;
    /**
     * Distance from the bottom of the root view to the top of the status row, used by
     * layoutOverlays to reserve space.
     */
    public int topInset;
    /**
     * Measured toolbar height plus its top margin; the toolbar slides by this distance when it
     * opens and closes.
     */
    public int menuHeight;
    /**
     * True after the reposition button is pressed; refreshUi drops it whenever following is
     * neither running nor picking a start.
     */
    public boolean repositionMode;
    public View topDivider;
    public View bottomDivider;

    public final Handler uiHandler = new Handler(Looper.getMainLooper());
    /**
     * One background thread, so submitted tasks (copies, renders, prefetches) run one at a time in
     * order; onDestroy shuts it down.
     */
    public final ExecutorService executor = Executors.newSingleThreadExecutor();

    /**
     * Key of the page last drawn in paged mode; an empty value forces a redraw without animation.
     */
    public String lastFooter = "";
    /**
     * Path whose follow run last started or finished; while it equals currentPath and nothing is
     * active, refreshUi hides the status button.
     */
    public String lastLoadedKey = "";
    /**
     * Path refreshUi last saw; a change resets lastLoadedKey so the status button shows again for
     * a new score.
     */
    public String lastPathKey = "";
    /**
     * Last path auto-armed by refreshUi, so auto-arming happens once per score.
     */
    public String autoLoadedPath = "";
    /**
     * Path for which a start was requested; refreshSong drops the request when the page moves to
     * another path.
     */
    public String pendingPath = "";
    /**
     * Measure boxes per page, with bounds normalised to the page (0 to 1), as loaded by the bar
     * cache.
     */
    public ArrayList<ArrayList<SelectionBox>> followPages = new ArrayList<>();
    public String followPath = "";
    /**
     * Playback order as {page, box index} pairs; a box may appear more than once, which findStep
     * and the jump check in updateFollow allow for.
     */
    public ArrayList<int[]> followSteps = new ArrayList<>();
    /**
     * Length of each step in bars; a step without an entry counts as one bar.
     */
    public ArrayList<Double> stepBeats = new ArrayList<>();
    /**
     * "path#page" key of the last refresh, so the code that runs on a page change runs once per
     * change.
     */
    public String lastPageKey = "";
    /**
     * Song identity at the last page change, used to stop following when a page change comes with
     * a different song.
     */
    public String lastSongKey = "";

    /**
     * Annotated page bitmaps keyed by annotatePage's cache key.
     */
    public final RecentMap bitmapCache = new RecentMap();

    /**
     * Posted 1200 ms after refreshSong finds no cached bars; each refreshSong removes it first so
     * only the latest is pending.
     */
    public final ScoreActivityTask reloadTask = new ScoreActivityTask(this, 11);

    /**
     * Posted 2500 ms after showToast; each showToast removes the earlier one, so the timer
     * restarts.
     */
    public final ScoreActivityTask hideHintTask = new ScoreActivityTask(this, 12);

    /**
     * "path#page" key for which zoom was last reset; refreshSong resets zoom only when it changes.
     */
    public String lastRenderKey = "";
    public final ScoreFrameCallback frameCallback = new ScoreFrameCallback(this);

    /**
     * Null-safe equality, used by updateFollow to skip an invalidate when the highlight rectangles
     * have not changed.
     */
    public static boolean rectEquals(RectF a, RectF b) {
        if (a == null) {
            return b == null;
        }
        return a.equals(b);
    }

    /** Maps a hardware key to a page step: -1 back, 1 forward, 0 not handled. */
    public static int keyDirection(int code) {
        switch (code) {
            case KeyEvent.KEYCODE_DPAD_UP:
            case KeyEvent.KEYCODE_DPAD_LEFT:
            case KeyEvent.KEYCODE_K:
            case KeyEvent.KEYCODE_P:
            case KeyEvent.KEYCODE_DEL:
            case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
            case KeyEvent.KEYCODE_PAGE_UP:
                return -1;
            case KeyEvent.KEYCODE_DPAD_DOWN:
            case KeyEvent.KEYCODE_DPAD_RIGHT:
            case KeyEvent.KEYCODE_J:
            case KeyEvent.KEYCODE_N:
            case KeyEvent.KEYCODE_SPACE:
            case KeyEvent.KEYCODE_ENTER:
            case KeyEvent.KEYCODE_NUMPAD_ENTER:
            case KeyEvent.KEYCODE_MEDIA_NEXT:
            case KeyEvent.KEYCODE_PAGE_DOWN:
                return 1;
            default:
                return 0;
        }
    }

    /**
     * Tests raw screen coordinates against each view's on-screen box; null views, views that are
     * not VISIBLE and views with alpha under 0.05 never count as hit.
     */
    public static boolean touchInside(MotionEvent e, View... views) {
        for (View v : views) {
            if (v != null && v.getVisibility() == View.VISIBLE && !(v.getAlpha() < 0.05F)) {
                int[] loc = new int[2];
                v.getLocationOnScreen(loc);
                float x = e.getRawX();
                float y = e.getRawY();
                if (x >= loc[0] && x <= loc[0] + v.getWidth() && y >= loc[1] && y <= loc[1] + v.getHeight()) {
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Monotonic clock in seconds from System.nanoTime; all follow timing compares against it, so
     * changes to the wall clock have no effect.
     */
    public static double nowSeconds() {
        return System.nanoTime() / 1E09;
    }

    /**
     * Gravity.BOTTOM | Gravity.LEFT makes left and bottom margins from the
     * bottom-left corner. Params are reset only on change, which avoids a layout pass on every
     * refresh.
     */
    public static void placeBottomLeft(TextView view, int left, int bottom, int width, int height) {
        // The cast needs the view to sit in a FrameLayout; every caller passes a child of
        // rootLayout.
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) view.getLayoutParams();
        boolean same = params.leftMargin == left && params.bottomMargin == bottom
                && params.width == width && params.height == height
                && params.gravity == (Gravity.BOTTOM | Gravity.LEFT);
        if (same) {
            return;
        }
        params.gravity = Gravity.BOTTOM | Gravity.LEFT;
        params.leftMargin = left;
        params.bottomMargin = bottom;
        params.width = width;
        params.height = height;
        view.setLayoutParams(params);
    }

    public final void refreshUi() {
        // Follow controls make sense only with follow enabled, an active song and a resolved path;
        // otherwise a running follow is stopped and a start request dropped.
        boolean followUi = ScoreUtil.isFollowOn() && player.activeSong() != null && currentPath != null;
        if (!followUi && following) {
            stopFollow();
        }
        if (!followUi) {
            waitingStart = false;
        }
        String bpmPart = "";
        if (currentPath != null && !currentPath.equals(lastPathKey)) {
            lastPathKey = currentPath;
            lastLoadedKey = "";
        }
        boolean picking = standby && (waitingStart || selectedStart);
        boolean playingOn = following && !standby;
        // After a run finishes on this path (lastLoadedKey set) and nothing is running or being
        // picked, the status button is hidden until the path changes or the user starts again.
        boolean sameAsLoaded = !playingOn && !picking && currentPath != null
                && currentPath.equals(lastLoadedKey) && !lastLoadedKey.isEmpty();
        boolean hideStatus = !followUi || songPanel != null || sameAsLoaded;
        // 8 is View.GONE and 0 is View.VISIBLE; the same values appear throughout.
        statusButton.setVisibility(hideStatus ? 8 : 0);
        if (tempo.bpm != null) {
            bpmPart = "  ♩=" + tempo.bpm;
        }
        String text;
        // Text is chosen by priority: count-in beats, then running, then start picked, then
        // waiting to pick, then idle.
        if (playingOn && countInBeats > 0) {
            text = "预备  " + countInBeats;
        } else if (playingOn) {
            text = "■ 停" + bpmPart;
        } else if (selectedStart) {
            text = StringBuilders.join(new StringBuilder(),
                    ScoreUtil.isPickMeasure3On() ? "已选好 · 踩踏板开始" : "已选好 · 到这小节点屏幕开始", bpmPart);
        } else if (waitingStart) {
            if (standby) {
                text = StringBuilders.join(new StringBuilder(),
                        ScoreUtil.isPickMeasure3On() ? "点小节选起点 · 踩踏板开始" : "待命 · 踩一下或点屏幕开始", bpmPart);
            } else {
                text = "准备跟谱…";
            }
        } else {
            text = "待命";
        }
        statusButton.setText(text);
        // Accent colour whenever a start is pending or being picked; the other colour shows idle
        // or running.
        boolean accent = picking || waitingStart;
        if (!playingOn && !picking) {
            repositionMode = false;
        }
        boolean showSide = !hideStatus && (playingOn || picking);
        // The reposition button is hidden when measures are picked with the pedal preference,
        // because then the pick is made by tapping measures.
        boolean showReposition = showSide && !ScoreUtil.isPickMeasure3On();
        repositionButton.setVisibility(showReposition ? 0 : 8);
        String repoText = repositionMode ? "点要去的小节" : "改位置";
        repositionButton.setText(repoText);
        minusButton.setVisibility(showSide ? 0 : 8);
        plusButton.setVisibility(showSide ? 0 : 8);
        int width = rootLayout.getWidth();
        // Layout waits for the root to have a width; before that only text and visibility change.
        if (width > 0) {
            // UiStyle.landscapeMode is set in onCreate when the screen's short side is under 600
            // dp, so this branch is the compact small-screen layout rather than an orientation.
            if (UiStyle.landscapeMode) {
                int h = UiStyle.dp(52F);
                int gap = UiStyle.dp(8F);
                int sz = UiStyle.dp(52F);
                statusButton.setBackground(UiStyle.createRoundedBackground(
                        UiStyle.withAlpha(accent ? -27392 : -16745729, accent ? 0.9F : 0.7F), 16F));
                repositionButton.setBackground(UiStyle.createRoundedBackground(
                        UiStyle.withAlpha(!repositionMode ? -16745729 : -27392, repositionMode ? 0.9F : 0.7F), 16F));
                int reposW;
                if (showReposition) {
                    reposW = UiStyle.dp(repositionMode ? 128F : 80F);
                } else {
                    reposW = 0;
                }
                // Width of the side buttons and reposition button around the status text. Example:
                // side buttons shown, no reposition: 2 × (52 + 8) = 120 dp.
                int groupWidth = (showSide ? (sz + gap) * 2 : 0) + (reposW > 0 ? reposW + gap : 0);
                int cellsTotal = width - UiStyle.dp(16F);
                Paint tmp = statusButton.getPaint();
                tmp.setTextSize(UiStyle.density * 22F);
                float tw = tmp.measureText(text);
                int minTextW = UiStyle.dp(120F);
                int textPx = (int) Math.ceil(tw);
                // Status width is the text width plus 40 dp, capped by what is left of the row and
                // never under 120 dp; scale then shrinks the font to fit. Example: 184 dp of room
                // for text measuring 250 dp at 22 dp size gives scale 0.736, so the font is set
                // near 16.2 dp, never below 0.6 × 22 dp.
                int internal = Math.max(minTextW, Math.min(UiStyle.dp(40F) + textPx, cellsTotal - groupWidth));
                float scale = (internal - UiStyle.dp(16F)) / Math.max(1F, tw);
                statusButton.setTextSize(0, Math.max(0.6F, Math.min(1F, scale)) * (UiStyle.density * 22F));
                int totalWidth = groupWidth + internal;
                // Centres the whole row: minus, status, plus, reposition.
                int x = (width - totalWidth) / 2;
                boolean badgeShown = tempo.metronomeOn && player.activeSong() != null && currentPath != null;
                FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) tempoBadge.getLayoutParams();
                FrameLayout.LayoutParams metroParams = (FrameLayout.LayoutParams) metronomeButton.getLayoutParams();
                // Right edge of the tempo badge and metronome button, used only while they are
                // shown.
                int leftLimit;
                if (badgeShown) {
                    leftLimit = Math.max(Math.max(badgeParams.width, 0) + badgeParams.leftMargin,
                            metroParams.leftMargin + metroParams.width);
                } else {
                    leftLimit = 0;
                }
                FrameLayout.LayoutParams barParams = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                // Left edge of the bottom bar when it is visible, otherwise the full width.
                int rightLimit = bottomBar.getVisibility() == 0
                        ? width - barParams.rightMargin - Math.max(barParams.width, 0) : width;
                int baseBottom = UiStyle.dp(16F);
                int y;
                // Sit beside the tempo badge when the row fits, otherwise above it
                if (x >= UiStyle.dp(8F) + leftLimit && totalWidth + x <= rightLimit - UiStyle.dp(8F)) {
                    // Centres the 52 dp row on the 44 dp badge: 22 + 16 − 26 = 12 dp above the
                    // bottom.
                    y = UiStyle.dp(44F) / 2 + baseBottom - h / 2;
                } else {
                    y = UiStyle.dp(54F) + baseBottom;
                }
                if (showSide) {
                    placeBottomLeft(minusButton, x, y, sz, h);
                    x += sz + gap;
                }
                placeBottomLeft(statusButton, x, y, internal, h);
                int next = internal + gap + x;
                if (showSide) {
                    placeBottomLeft(plusButton, next, y, sz, h);
                    next += sz + gap;
                }
                // The reposition button gets at least 1 px width so a zero width never reaches the
                // layout params.
                placeBottomLeft(repositionButton, next, y, Math.max(reposW, 1), h);
                // layoutOverlays reserves space up to this edge.
                topInset = y + h;
            } else {
                // Larger screens use fixed sizes: minus 92 dp left of the status text, plus 12 dp
                // right of it, reposition 102 dp right, all 8 dp above the bottom.
                statusButton.setTextSize(0, UiStyle.density * 30F);
                statusButton.setBackground(UiStyle.createRoundedBackground(
                        UiStyle.withAlpha(accent ? -27392 : -16745729, accent ? 0.9F : 0.7F), 20F));
                repositionButton.setBackground(UiStyle.createRoundedBackground(
                        UiStyle.withAlpha(!repositionMode ? -16745729 : -27392, repositionMode ? 0.9F : 0.7F), 20F));
                int btnH = UiStyle.dp(80F);
                int statusTop = UiStyle.dp(8F);
                int statusW = UiStyle.dp(240F);
                int measured = (int) Math.ceil(statusButton.getPaint().measureText(text));
                // Status is at least 240 dp wide, or the text plus 64 dp.
                int finalStatusW = Math.max(statusW, UiStyle.dp(64F) + measured);
                int statusLeft = (width - finalStatusW) / 2;
                placeBottomLeft(statusButton, statusLeft, statusTop, finalStatusW, btnH);
                placeBottomLeft(minusButton, statusLeft - UiStyle.dp(92F), statusTop, UiStyle.dp(80F), btnH);
                int statusRight = statusLeft + finalStatusW;
                placeBottomLeft(plusButton, UiStyle.dp(12F) + statusRight, statusTop, UiStyle.dp(80F), btnH);
                placeBottomLeft(repositionButton, UiStyle.dp(102F) + statusRight, statusTop,
                        UiStyle.dp(repositionMode ? 170F : 110F), btnH);
                topInset = statusTop + btnH;
            }
        }
        // Restores z-order after visibility changes: visible controls first, then menu, song
        // panel, message and dialog, so the dialog ends on top.
        View[] toFront = {statusButton, minusButton, plusButton, repositionButton};
        int j = 0;
        while (j < 4) {
            View v = toFront[j];
            if (v.getVisibility() == 0) {
                v.bringToFront();
            }
            j++;
        }
        if (menuPopup != null) {
            menuPopup.bringToFront();
        }
        if (songPanel != null) {
            songPanel.bringToFront();
        }
        messageView.bringToFront();
        if (inputOverlay != null) {
            inputOverlay.bringToFront();
        }
        // Runs after topInset is updated so the reserved bottom space matches the new row.
        layoutOverlays();

        // Auto-arm happens once per path (autoLoadedPath), only with the preference on, a known
        // tempo, no panel or dialog and bars already cached; posting it lets this refresh finish
        // first.
        if (followUi && !following && !waitingStart && ScoreUtil.getBoolPref("followAutoArm2", false)
                && tempo.bpm != null && songPanel == null && inputOverlay == null
                && !currentPath.equals(autoLoadedPath) && followCache.loadBars(currentPath) != null) {
            String armPath = autoLoadedPath = currentPath;
            uiHandler.post(new FollowArmTask(1, this, armPath));
        }
        // Follow style: 0 hides the measure underline and keeps the cursor line, 1 hides the
        // cursor line and keeps the underline, any other value (default 2) shows both.
        int style = ScoreUtil.getIntPref(2, "followStyle2");
        if (!following) {
            pageView.highlightRect = null;
            pageView.focusRect = null;
            followPanel.highlightRect = null;
            followPanel.activeRect = null;
            pageView.invalidate();
            followPanel.invalidate();
        } else if (style == 0) {
            pageView.highlightRect = null;
            followPanel.highlightRect = null;
        } else if (style == 1) {
            pageView.focusRect = null;
            followPanel.activeRect = null;
        }
    }

    public final void refreshTempoBadge() {
        boolean visible = tempo.metronomeOn && player.activeSong() != null && currentPath != null;
        tempoBadge.setVisibility(visible ? 0 : 8);
        // Shows "♩ ?" when no tempo is known; the padding spaces widen the pill.
        String text = StringBuilders.join(new StringBuilder("  "), tempo.bpm != null ? "♩ " + tempo.bpm : "♩ ?", "  ");
        tempoBadge.setText(text);
        boolean running = tempo.running;
        // A running metronome fills the badge and inverts the text colour.
        tempoBadge.setBackground(UiStyle.createStrokedBackground(
                running ? -27392 : UiStyle.withAlpha(16777215, 0.85F), 22F, -27392, 1.5F));
        tempoBadge.setTextColor(running ? -1 : -27392);
        int minW = UiStyle.dp(92F);
        int measured = (int) Math.ceil(tempoBadge.getPaint().measureText(text));
        // Badge width is the text plus 24 dp, at least 92 dp; params are reset only on a change to
        // avoid extra layout passes.
        int width = Math.max(minW, UiStyle.dp(24F) + measured);
        FrameLayout.LayoutParams badgeParams = (FrameLayout.LayoutParams) tempoBadge.getLayoutParams();
        if (badgeParams.width != width) {
            badgeParams.width = width;
            tempoBadge.setLayoutParams(badgeParams);
        }
        metronomeButton.setVisibility(visible ? 0 : 8);
        IconDrawable drawable = new IconDrawable(tempo.soundOn ? "e050" : "e04f", 24F, -27392);
        metronomeButton.setImageDrawable(drawable);
        FrameLayout.LayoutParams metroParams = (FrameLayout.LayoutParams) metronomeButton.getLayoutParams();
        int sx;
        int sideOffset;
        // Compact layout puts the 44 dp metronome button 8 dp to the right of the badge; larger
        // screens centre it 54 dp above the badge.
        if (UiStyle.landscapeMode) {
            sx = badgeParams.leftMargin + width;
            sideOffset = UiStyle.dp(8F);
        } else {
            sx = badgeParams.leftMargin;
            sideOffset = (width - UiStyle.dp(44F)) / 2;
        }
        int left = sideOffset + sx;
        int bottom;
        if (UiStyle.landscapeMode) {
            bottom = badgeParams.bottomMargin;
        } else {
            bottom = badgeParams.bottomMargin + UiStyle.dp(54F);
        }
        if (metroParams.leftMargin != left || metroParams.bottomMargin != bottom) {
            metroParams.leftMargin = left;
            metroParams.bottomMargin = bottom;
            metronomeButton.setLayoutParams(metroParams);
        }
        ScorePanelView panel = songPanel;
        if (panel != null) {
            ImageView icon = panel.timerIcon;
            if (icon != null) {
                UiStyle.tintIcon(icon, !panel.activity.tempo.metronomeOn ? -16745729 : -27392);
            }
            // The song panel's playback mode (mode 4) shows tempo details, so it is refreshed with
            // the badge.
            if (panel.mode == 4 && panel.currentSheet != null) {
                panel.updatePlaybackView();
            }
        }
        // refreshUi reads the badge and metronome params just set when placing the status row, so
        // it runs last.
        refreshUi();
    }

    /** Re-anchors the follow clock for a new tempo; returns the delay to the next beat and its index in the bar. */
    public final double[] beatsForTempo(int bpm) {
        // Re-anchors only while running and past any count-in; otherwise null, and adjustTempo
        // then restarts the metronome without alignment.
        double now = nowSeconds();
        // The new tempo is clamped to 30–240 bpm for the timing calculation.
        int clamped = Math.min(240, Math.max(30, bpm));
        double[] result = null;
        if (following && !standby) {
            Metronome metronome = tempo;
            if (metronome.bpm != null && !(now - nextBeatTime < 0.0)) {
                double beats = Math.max(1, metronome.beats);
                // Locates the current step with the old tempo, before the caller changes it.
                double[] located = locateBeat(now - nextBeatTime, beats * 60.0 / tempo.bpm.intValue());
                int step = (int) located[0];
                if (step >= followSteps.size()) {
                    return null;
                }
                // stepLength is in beats: the step's bar multiplier times beats per bar.
                double stepLength = (step < stepBeats.size() ? ((Double) stepBeats.get(step)).doubleValue() : 1.0) * beats;
                double secondsPerBeat = 60.0 / clamped;
                baseStep = step;
                double fraction = located[1];
                // Moves the anchor so the same fraction of the current step has passed at the new
                // tempo. Example: 4 beats per bar, step multiplier 1, fraction 0.6, new tempo 100:
                // beatPos 2.4, anchor now − 1.44 s, next beat 0.36 s away, beat index 3.
                nextBeatTime = now - fraction * stepLength * secondsPerBeat;
                double beatPos = fraction * stepLength;
                double ceil = Math.ceil(beatPos - 1e-06);
                result = new double[]{(ceil - beatPos) * secondsPerBeat, (int) ceil % Math.max(1, tempo.beats)};
            }
        }
        return result;
    }

    public final int safeTopInset() {
        try {
            WindowInsets insets = rootLayout.getRootWindowInsets();
            // Display cutout insets exist only from API 28; any failure gives 0.
            if (insets != null && Build.VERSION.SDK_INT >= 28 && insets.getDisplayCutout() != null) {
                return insets.getDisplayCutout().getSafeInsetTop();
            }
        } catch (Throwable ignored) {
        }
        return 0;
    }

    public final boolean followActive() {
        // The scroll view is used whenever view mode is not 0; in mode 0 only while following with
        // followScroll on, or as followOverride says during a start pick.
        boolean base = following && ScoreUtil.getBoolPref("followScroll", false);
        if (isFollowing()) {
            Boolean override = followOverride;
            if (override != null) {
                base = override;
            }
        }
        return ScoreUtil.getViewMode() != 0 || base;
    }

    public final void setZoom(float newZoom, float pan, float tilt, boolean animate) {
        // Zoom is held to 1–5 and the offsets to the range that keeps the page covering the view.
        // Example: width 1000 at zoom 2 allows offsetX from −1000 to 0.
        float zoom = Math.min(Math.max(newZoom, 1F), 5F);
        float width = rootLayout.getWidth();
        float height = pageHeight();
        float panX = Math.min(0F, Math.max(width - zoom * width, pan));
        float panY = Math.min(0F, Math.max(height - zoom * height, tilt));
        if (!animate) {
            pageView.zoom = zoom;
            pageView.offsetX = panX;
            pageView.offsetY = panY;
            pageView.invalidate();
            return;
        }
        float fromZoom = pageView.zoom;
        float fromPanX = pageView.offsetX;
        float fromPanY = pageView.offsetY;
        ValueAnimator animator = ValueAnimator.ofFloat(0F, 1F);
        animator.setDuration(200L);
        // The listener gets start and end values for zoom and both offsets and drives them over
        // the 200 ms animation.
        BarAnimationListener listener = new BarAnimationListener(
                this, fromZoom, zoom, fromPanX, panX, fromPanY, panY);
        animator.addUpdateListener(listener);
        animator.start();
    }

    public final void showHint(String text) {
        // Hides both page views and stops any follow, since no score is shown.
        pageView.setVisibility(View.GONE);
        followPanel.setVisibility(View.GONE);
        hintText.setVisibility(View.VISIBLE);
        hintText.setText(text);
        positionText.setText("");
        lastFooter = "";
        if (following || standby || waitingStart) {
            stopFollow();
        }
        waitingStart = false;
        BarCache cache = followCache;
        // Bumps the bar cache's load token and clears loadingKey so the cache no longer tracks a
        // load for the old path.
        cache.loadToken++;
        cache.loadingKey = null;
        // Clearing currentPath and lastKey makes the next refreshSong resolve the song from
        // scratch.
        currentPath = null;
        lastKey = null;
        refreshTempoBadge();
    }

    public final void openSongPanel(int mode, String query) {
        // Only one panel at a time.
        if (songPanel != null) {
            return;
        }
        closeMenu();
        ScorePanelView panel = songPanel = new ScorePanelView(mode, this, query);
        rootLayout.addView(panel, new FrameLayout.LayoutParams(-1, -1));
        statusButton.setVisibility(View.GONE);
        // The note keypad is removed so it does not cover the panel.
        NoteKeypadView keypad = (NoteKeypadView) KeyboardPanel.getInstance(this).host;
        if (keypad != null) {
            keypad.removeSelf();
        }
        minusButton.setVisibility(View.GONE);
        plusButton.setVisibility(View.GONE);
        repositionButton.setVisibility(View.GONE);
        ScorePanelView panelView = songPanel;
        // The panel slides in from the left by 620 units or 60% of the width, whichever is
        // smaller, while fading in.
        float shift = -Math.min(UiStyle.density * 620F, panelView.activity.rootLayout.getWidth() * 0.6F);
        View content = panelView.panel;
        content.setTranslationX(shift);
        View shadow = panelView.shadow;
        shadow.setTranslationX(shift);
        panelView.setAlpha(0F);
        content.animate().translationX(0F).setDuration(280L).setInterpolator(new DecelerateInterpolator(1.6F)).start();
        shadow.animate().translationX(0F).setDuration(280L).setInterpolator(new DecelerateInterpolator(1.6F)).start();
        panelView.animate().alpha(1F).setDuration(280L).start();
        messageView.bringToFront();
    }

    /** Builds the key / next-song stamp for the current playlist song, or null when there is nothing to show. */
    public final KeyState buildStamp() {
        ScoreSession session = player;
        // Stamps only apply to playlist songs; a temporarily opened song gets none.
        if (session.tempSong == null) {
            SongEntry song = session.selectedSong();
            ScoreSession current = player;
            int index = current.listIndex;
            if (song != null) {
                SongEntry temp = current.tempSong;
                if (temp == null || !temp.id.equals(song.id)) {
                    ArrayList songs = player.currentList().songs;
                    // The list entry at listIndex must be the selected song, so a list changed
                    // since selection gives no stamp.
                    if (index >= 0 && index < songs.size() && ((SongEntry) songs.get(index)).id.equals(song.id)) {
                        KeyState stamp = new KeyState(3);
                        if (ScoreUtil.getBoolPref("stampKey", true)) {
                            stamp.head = ChordNameFormatter.normalizeChordName(song.key);
                        }
                        if (ScoreUtil.getBoolPref("stampNext", true)) {
                            int nextIndex = index + 1;
                            if (nextIndex < songs.size()) {
                                SongEntry next = (SongEntry) songs.get(nextIndex);
                                String alias = next.quality;
                                // The alternative name wins over the title when it is set.
                                String name = alias != null && !alias.isEmpty() ? next.quality : next.title;
                                // Both full-width and ASCII parenthesised forms of the same marker
                                // are removed from the next title.
                                String title = name.replace("（点歌）", "").replace("(点歌)", "").trim();
                                String key = ChordNameFormatter.normalizeChordName(next.key);
                                // A key that does not normalise to a chord name is still shown
                                // when it is the literal original-key word.
                                if (key == null) {
                                    String rawKey = next.key;
                                    if (rawKey != null && rawKey.trim().equals("原调")) {
                                        key = "原调";
                                    }
                                }
                                // No "next" hint when the cleaned title is empty.
                                if (!title.isEmpty()) {
                                    stamp.tail = new StringBuilder("下一首：").append(title)
                                            .append(key != null ? "  ".concat(key) : "").toString();
                                }
                            }
                        }
                        // A stamp with neither key nor next text is treated as no stamp.
                        if ((String) stamp.head != null || (String) stamp.tail != null) {
                            return stamp;
                        }
                    }
                }
            }
        }
        return null;
    }

    public final int bottomOffset() {
        // Compact layout reserves 60 dp, plus 62 dp for follow controls when the view is not wider
        // than tall, plus 8 dp. Example: follow on, portrait: 130 dp.
        if (UiStyle.landscapeMode) {
            boolean wide = rootLayout.getWidth() > rootLayout.getHeight();
            int followPad = 0;
            if (ScoreUtil.isFollowOn() && !wide) {
                followPad = 62;
            }
            followPad += 60;
            return UiStyle.dp(followPad + 8);
        }
        // Larger screens reserve the tallest of 46 dp, 88 dp with follow and 66 dp with the
        // metronome, plus 8 dp. Example: follow on: 96 dp.
        return UiStyle.dp(Math.max(46, Math.max(ScoreUtil.isFollowOn() ? 88 : 0, tempo.metronomeOn ? 66 : 0)) + 8);
    }

    /** Draws the key label on the first page and the next-song hint on the last page, in the emptiest spot found. */
    public final Bitmap annotatePage(Bitmap bitmap, String path, int page, int pageCount, KeyState stamp, boolean fitted) {
        Bitmap result = bitmap;
        if (bitmap != null && stamp != null
                && (page == 0 && (String) stamp.head != null || page == pageCount - 1 && (String) stamp.tail != null)) {
            float viewWidth = rootLayout.getWidth();
            // Fitted (paged) pages use the height above the bottom inset; strip pages use the full
            // height.
            float viewHeight = fitted ? pageHeight() : rootLayout.getHeight();
            float aspect = (float) bitmap.getHeight() / Math.max(1, bitmap.getWidth());
            if (fitted || ScoreUtil.getViewMode() != 1
                    && (!UiStyle.landscapeMode || rootLayout.getWidth() <= rootLayout.getHeight())) {
                // When a page is fitted to the height, its shown width is height ÷ aspect.
                // Example: 1000 × 1200 view, aspect 1.414: about 849 px.
                viewWidth = Math.min(viewWidth, viewHeight / aspect);
            }
            float visibleFraction;
            if (fitted) {
                float shownHeight = aspect * viewWidth;
                // Fraction of the page's height that stays above the bottom controls, so the
                // next-song hint avoids them. Example: root height 1200, reserve 200, page shown
                // 1100 high and centred in a 1150 area: (1200 − 200 − 25) ÷ 1100 ≈ 0.886.
                visibleFraction = Math.min(1F, (rootLayout.getHeight() - bottomOffset() - (viewHeight - shownHeight) / 2F)
                        / Math.max(shownHeight, 1F));
            } else {
                visibleFraction = 1F;
            }
            // The key includes the visible fraction in steps of 1/500 and the shown width, so each
            // layout gets its own bitmap.
            String cacheKey = path + "#" + page + "#" + bitmap.getWidth() + "x" + bitmap.getHeight() + "#" + stamp.serialize()
                    + "#" + Math.round(500F * visibleFraction) + "#" + Math.round(viewWidth);
            RecentMap cache = bitmapCache;
            Bitmap cached = (Bitmap) cache.get(cacheKey);
            // Recycled bitmaps in the cache are ignored and the page is drawn again.
            if (cached != null && !cached.isRecycled()) {
                return cached;
            }
            boolean first = page == 0;
            boolean last = page == pageCount - 1;
            float widthDp = viewWidth / UiStyle.density;
            String keyText;
            if (first) {
                keyText = (String) stamp.head;
            } else {
                keyText = null;
            }
            String nextText;
            if (last) {
                nextText = (String) stamp.tail;
            } else {
                nextText = null;
            }
            // Bitmaps of 10 px or less in either side are cached unchanged.
            if ((keyText != null || nextText != null) && bitmap.getWidth() > 10 && bitmap.getHeight() > 10) {
                float bitmapWidth = bitmap.getWidth();
                float bitmapHeight = bitmap.getHeight();
                // Converts dp text sizes into bitmap pixels. Example: a 1600 px bitmap shown 800
                // dp wide gives 2 px per dp.
                float pxPerDp = bitmapWidth / Math.max(widthDp, 1F);
                SummedAreaGrid grid;
                try {
                    grid = new SummedAreaGrid();
                    grid.width = bitmap.getWidth();
                    float gridHeight = grid.height = bitmap.getHeight();
                    // The page is sampled onto a 300-column grid with rows matching its aspect;
                    // cellSize is the bitmap pixels per grid cell.
                    grid.cols = 300;
                    int rows = grid.rows = Math.max(1, Math.round(300 * gridHeight / Math.max(grid.width, 1F)));
                    float gridWidth = grid.width;
                    int cols = grid.cols;
                    grid.cellSize = gridWidth / cols;
                    Bitmap small = Bitmap.createScaledBitmap(bitmap, cols, rows, true);
                    int smallCols = grid.cols;
                    int smallRows = grid.rows;
                    int[] pixels = new int[smallCols * smallRows];
                    small.getPixels(pixels, 0, smallCols, 0, 0, smallCols, smallRows);
                    // The scaled copy is recycled only when it is a new bitmap, never the page
                    // itself.
                    if (small != bitmap) {
                        small.recycle();
                    }
                    int stride = grid.cols + 1;
                    grid.sums = new int[(grid.rows + 1) * stride];
                    // Summed-area table of dark pixels
                    for (int y = 0; y < grid.rows; y++) {
                        int darkInRow = 0;
                        for (int x = 0; x < grid.cols; x++) {
                            int pixel = pixels[y * grid.cols + x];
                            // Luminance 0.30 R + 0.59 G + 0.11 B below 190 counts as ink. Example:
                            // grey 200,200,200 gives 200 and is not ink.
                            if (((pixel & 0xff) * 11 + ((pixel >> 8 & 0xff) * 59 + (pixel >> 16 & 0xff) * 30)) / 100 < 190) {
                                darkInRow++;
                            }
                            int rowStride = grid.cols + 1;
                            // Summed-area table: each cell holds the ink count above and to the
                            // left, built from the row above plus this row's running count, so
                            // darkCount can sum any rectangle in constant time.
                            grid.sums[(y + 1) * rowStride + x + 1] = grid.sums[y * rowStride + x + 1] + darkInRow;
                        }
                    }
                } catch (Throwable e) {
                    // Any failure leaves no grid, and both labels fall back to fixed corner
                    // places.
                    grid = null;
                }
                ArrayList list = new ArrayList<>();
                Typeface keyTypeface = ChordNameFormatter.BOLD_TYPEFACE;
                if (keyText != null) {
                    // Key text is 5.5% of the shown width in dp, held to 24–46. Example: 600 dp
                    // gives 33.
                    float baseSize = Math.min(46F, Math.max(24F, widthDp * 0.055F));
                    float[] scales = {1F, 0.85F, 0.72F};
                    float bestCoverage = 0F;
                    float bestSize = 0F;
                    RectF best = null;
                    // Tries full, 85% and 72% size and keeps the one whose padded box covers least
                    // ink, stopping early once a box is almost clear (0.2% or less).
                    for (int k = 0; k < 3; k++) {
                        float scale = scales[k];
                        Paint paint = new Paint(1);
                        paint.setTypeface(keyTypeface);
                        paint.setTextSize(scale * baseSize * pxPerDp);
                        float[] size = ChordNameFormatter.measureTextBox(keyText, paint);
                        float margin = paint.getTextSize() * 0.3F;
                        RectF box;
                        if (grid != null) {
                            int boxCols = (int) Math.ceil(size[0] / grid.cellSize);
                            int boxRows = (int) Math.ceil(size[1] / grid.cellSize);
                            int top = Math.max(1, (int) (margin / grid.cellSize));
                            // Search rows run from the margin down to the top 30% of the page, and
                            // at least one row is always tried.
                            int topLimit = Math.max(top + 1, Math.min(grid.rows, (int) (bitmapHeight * 0.3F / grid.cellSize)) - boxRows);
                            int maxLeft = Math.max(0, grid.cols - top - boxCols);
                            int pad = Math.max(1, top / 2);
                            long bestScore = Long.MAX_VALUE;
                            int bestLeft = maxLeft;
                            int bestTop = top;
                            for (; top < topLimit; top++) {
                                for (int left = maxLeft; left >= 0; left--) {
                                    // Score weights ink heavily (× 10), then prefers the right
                                    // edge and the top, so a clear top-right spot wins. Columns
                                    // are scanned right to left.
                                    long score = grid.darkCount(left - pad, top - pad, left + boxCols + pad, top + boxRows + pad) * 10L
                                            + (maxLeft - left) + top * 2;
                                    if (score < bestScore) {
                                        bestScore = score;
                                        bestTop = top;
                                        bestLeft = left;
                                    }
                                }
                            }
                            float cell = grid.cellSize;
                            float boxLeft = bestLeft * cell;
                            float boxTop = bestTop * cell;
                            box = new RectF(boxLeft, boxTop, size[0] + boxLeft, size[1] + boxTop);
                        } else {
                            // Without a grid the key goes in the top-right corner inside the
                            // margin.
                            box = new RectF(bitmapWidth - size[0] - margin, margin, bitmapWidth - margin, size[1] + margin);
                        }
                        RectF padded = new RectF(box);
                        float inset = -margin * 0.5F;
                        padded.inset(inset, inset);
                        float coverage;
                        if (grid != null) {
                            coverage = grid.darkRatio(padded);
                        } else {
                            coverage = 0F;
                        }
                        // A smaller size must beat the best coverage by more than 0.0005, so
                        // larger text wins near ties.
                        if (best == null || coverage < bestCoverage - 0.0005F) {
                            bestSize = paint.getTextSize();
                            bestCoverage = coverage;
                            best = box;
                        }
                        if (coverage <= 0.002F) {
                            break;
                        }
                    }
                    // Each label is {box, text, text size, is key}, read back by the drawing loop
                    // below.
                    list.add(new Object[]{best, keyText, Float.valueOf(bestSize), Boolean.TRUE});
                }
                if (nextText != null) {
                    Paint paint = new Paint(1);
                    paint.setTypeface(UiStyle.boldTypeface);
                    // Next-song text is 2.8% of the shown width, held to 15–24 dp, then shrunk so
                    // it fits within 92% of the page width.
                    paint.setTextSize(Math.min(24F, Math.max(15F, 0.028F * widthDp)) * pxPerDp);
                    float[] size = ChordNameFormatter.measureTextBox(nextText, paint);
                    if (size[0] > bitmapWidth * 0.92F) {
                        paint.setTextSize(paint.getTextSize() * bitmapWidth * 0.92F / size[0]);
                        size = ChordNameFormatter.measureTextBox(nextText, paint);
                    }
                    float margin = paint.getTextSize() * 0.5F;
                    // Bottom limit is the visible part of the page (at least 30% of the height)
                    // less half a margin.
                    float limit = Math.min(bitmapHeight, Math.max(0.3F, Math.min(1F, visibleFraction)) * bitmapHeight) - margin * 0.5F;
                    float fallbackTop = Math.max(0F, limit - size[1]);
                    RectF box;
                    // Leaving this block with break keeps the box found; falling through to the
                    // end sets it to null for the fallback.
                    placed: {
                        if (grid != null) {
                            float[] lefts = new float[3];
                            float gridWidth = grid.width;
                            lefts[0] = gridWidth - size[0] - margin;
                            lefts[1] = margin;
                            lefts[2] = (gridWidth - size[0]) / 2F;
                            int cols = grid.cols;
                            // Columns within 3% of either side are ignored so page edges and
                            // borders do not count as notation.
                            int from = (int) (cols * 0.03F);
                            int to = cols - from;
                            int row = Math.min(grid.rows, (int) (limit / grid.cellSize));
                            float contentBottom;
                            // Find the lowest row with notation above the visible limit
                            while (true) {
                                if (--row < 0) {
                                    contentBottom = -1F;
                                    break;
                                }
                                int below = row + 1;
                                // A row with three or more ink cells counts as notation.
                                if (grid.darkCount(from, row, to, below) >= 3) {
                                    contentBottom = below * grid.cellSize;
                                    break;
                                }
                            }
                            if (contentBottom >= 0F) {
                                // First choice: right-aligned just under the lowest notation, if
                                // it fits above the limit and is clear.
                                float top = 0.8F * margin + contentBottom;
                                float left = lefts[0];
                                box = new RectF(left, top, size[0] + left, size[1] + top);
                                if (box.bottom <= limit) {
                                    RectF padded = new RectF(box);
                                    float inset = -margin * 0.5F;
                                    padded.inset(inset, inset);
                                    if (grid.darkRatio(padded) <= 0.002F) {
                                        break placed;
                                    }
                                }
                            }
                            // Otherwise steps upward from the limit, trying right, left and centre
                            // placements, first by the text height and then by the larger of two
                            // cells or a quarter of the text height, until half the page height.
                            float step = size[1];
                            while (true) {
                                limit -= step;
                                if (!(limit > grid.height * 0.5F)) {
                                    break;
                                }
                                for (int k = 0; k < 3; k++) {
                                    float left = lefts[k];
                                    box = new RectF(left, limit, size[0] + left, size[1] + limit);
                                    RectF padded = new RectF(box);
                                    float inset = -margin * 0.5F;
                                    padded.inset(inset, inset);
                                    if (grid.darkRatio(padded) <= 0.002F) {
                                        break placed;
                                    }
                                }
                                step = Math.max(grid.cellSize * 2F, size[1] * 0.25F);
                            }
                        }
                        box = null;
                    }
                    // With no clear place found, the hint sits at the bottom right just above the
                    // limit even if it overlaps ink.
                    list.add(new Object[]{box == null
                            ? new RectF(bitmapWidth - size[0] - margin, fallbackTop, bitmapWidth - margin, size[1] + fallbackTop)
                            : box, nextText, Float.valueOf(paint.getTextSize()), Boolean.FALSE});
                }
                // Labels are drawn on a mutable copy; the source bitmap is left as it was.
                result = bitmap.copy(Bitmap.Config.ARGB_8888, true);
                Canvas canvas = new Canvas(result);
                Paint paint = new Paint(1);
                for (Object[] item : (ArrayList<Object[]>) list) {
                    RectF rect = (RectF) item[0];
                    String label = (String) item[1];
                    float textSize = (Float) item[2];
                    boolean isKey = (Boolean) item[3];
                    float radius = rect.height() * 0.22F;
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(Color.argb(240, 255, 245, 153));
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    paint.setStyle(Paint.Style.STROKE);
                    paint.setStrokeWidth(Math.max(1F, 0.08F * textSize));
                    paint.setColor(isKey ? Color.rgb(242, 89, 0) : Color.rgb(217, 0, 0));
                    canvas.drawRoundRect(rect, radius, radius, paint);
                    paint.setStyle(Paint.Style.FILL);
                    paint.setColor(isKey ? Color.rgb(224, 26, 0) : Color.rgb(204, 0, 0));
                    paint.setTypeface(isKey ? keyTypeface : UiStyle.boldTypeface);
                    paint.setTextSize(textSize);
                    paint.setTextAlign(Paint.Align.CENTER);
                    Paint.FontMetrics fontMetrics = paint.getFontMetrics();
                    // Offsetting by half of ascent plus descent centres the text vertically in the
                    // box.
                    canvas.drawText(label, rect.centerX(), rect.centerY() - (fontMetrics.ascent + fontMetrics.descent) / 2F,
                            paint);
                }
            }
            cache.put(cacheKey, result);
            return result;
        }
        return bitmap;
    }

    public final void endStandby(double offset, boolean withLeadIn) {
        // Acts only in standby with a known tempo; otherwise nothing changes.
        if (standby && tempo.bpm != null) {
            standby = false;
            waitingStart = false;
            selectedStart = false;
            followOverride = null;
            tempoToast.setVisibility(View.GONE);
            holdUntil = 0.0;
            // Start time is now plus the lead-in beats minus offset. Example: 4 lead beats at 120
            // bpm start the music 2 s later, and updateFollow counts 4, 3, 2, 1 down meanwhile.
            nextBeatTime = nowSeconds()
                    + (withLeadIn && tempo.bpm != null ? ScoreUtil.getIntPref(0, "followLeadBeats3") * 60.0 / tempo.bpm.intValue() : 0.0)
                    - offset;
            String path = currentPath;
            // Marks this path as started so the status button can hide once the run ends.
            lastLoadedKey = path == null ? "" : path;
            UiStyle.performHaptic(rootLayout, true);
            if (ScoreUtil.isMetro2On()) {
                tempo.start(true);
            }
            // Clearing followOverride may change which view followActive picks; the song is
            // refreshed only when the shown view no longer matches.
            if (followActive() == (followPanel.getVisibility() != 0)) {
                refreshSong();
            }
            refreshUi();
            updateFollow();
        }
    }

    public final void toggleFollow() {
        if (currentPath != null && player.activeSong() != null && ScoreUtil.isFollowOn()) {
            UiStyle.performHaptic(rootLayout, false);
            // Checks run in order: a pending pick is cancelled, a running follow is stopped, a
            // bare start request is dropped, and only then is a new start set up.
            if (standby && (waitingStart || selectedStart)) {
                stopFollow();
                return;
            }
            if (following && !standby) {
                stopFollow();
                lastLoadedKey = "";
                refreshUi();
                return;
            }
            if (waitingStart) {
                waitingStart = false;
                refreshUi();
                return;
            }
            boolean panelShown = followPanel.getVisibility() == 0;
            if (following) {
                stopFollow();
            }
            closeMenu();
            // The scroll view is kept for the pick only when it is already shown in view mode 0.
            followOverride = panelShown && ScoreUtil.getViewMode() == 0;
            waitingStart = true;
            selectedStart = false;
            String path = currentPath;
            pendingPath = path != null ? path : "";
            if (tempo.bpm == null) {
                // Without a tempo the tempo dialog opens first; with start true it is labelled as
                // a start.
                showStartPrompt(true);
                return;
            }
            startFollow();
            refreshUi();
        }
    }

    public final void startFollow() {
        if (!ScoreUtil.isFollowOn()) {
            waitingStart = false;
            return;
        }
        String path = currentPath;
        if (path == null) {
            waitingStart = false;
            return;
        }
        followCache.beatsPerBar = Math.max(1, tempo.beats);
        // With bars not cached, a load is scheduled and the start request (pendingPath) is left in
        // place.
        ScoreGroup group = followCache.loadBars(path);
        if (group == null) {
            pendingPath = path;
            followCache.scheduleLoad(path, scoreFile(path));
            refreshUi();
            return;
        }
        ArrayList steps = group.links;
        // A score with no usable bar lines cannot be followed, so the request is dropped with a
        // message.
        if (steps.isEmpty()) {
            waitingStart = false;
            selectedStart = false;
            refreshUi();
            showToast("这份谱找不到可用的小节线，暂时无法跟谱");
            return;
        }
        // The group's name, when present, is shown as a message.
        String message = group.name;
        if (message != null) {
            showToast(message);
        }
        followPages = group.entries;
        followPath = path;
        followSteps = steps;
        stepBeats = group.children;
        following = true;
        holdUntil = 0.0;
        baseStep = 0;
        // Parks the clock far in the future so nothing advances until the start is settled.
        nextBeatTime = nowSeconds() + 1E06;
        refreshSong();
        // Default start is the first step on the page now shown.
        for (int i = 0; i < followSteps.size(); i++) {
            if (((int[]) followSteps.get(i))[0] == player.currentPage()) {
                baseStep = i;
                break;
            }
        }
        // With a start requested, the start measure is picked and the clock waits in standby;
        // otherwise following begins at once.
        if (waitingStart) {
            standby = true;
            nextBeatTime = nowSeconds() + 1E06;
            if (player.currentPage() == 0) {
                // Start mode on the first page: 0 keeps the first step, 2 uses the configured
                // measure number, any other value (default 1) starts from the next system.
                int startMode = ScoreUtil.getIntPref(1, "followStandbyStart");
                int startLine = ScoreUtil.getStandbyBarCount();
                ArrayList stepList = followSteps;
                ArrayList pages = followPages;
                int start = baseStep;
                if (start < stepList.size() && startMode != 0) {
                    if (startMode != 2) {
                        // Start from the first measure of the next system
                        int[] firstStep = (int[]) stepList.get(start);
                        if (firstStep[0] == 0 && !pages.isEmpty()) {
                            ArrayList boxes = (ArrayList) pages.get(0);
                            if (firstStep[1] < boxes.size()) {
                                RectF firstBounds = ((SelectionBox) boxes.get(firstStep[1])).bounds;
                                for (int i = start + 1; i < stepList.size(); i++) {
                                    int[] step = (int[]) stepList.get(i);
                                    if (step[0] == 0 && step[1] < boxes.size()
                                            && ((SelectionBox) boxes.get(step[1])).bounds.centerY() > firstBounds.bottom) {
                                        start = i;
                                        break;
                                    }
                                }
                            }
                        }
                    } else {
                        // Start from the configured measure
                        ArrayList measures = new ArrayList<>();
                        for (int p = 0; p < pages.size(); p++) {
                            for (int b = 0; b < ((ArrayList) pages.get(p)).size(); b++) {
                                if (!((SelectionBox) ((ArrayList) pages.get(p)).get(b)).selected) {
                                    measures.add(new int[]{p, b});
                                }
                            }
                        }
                        if (!measures.isEmpty()) {
                            // Counts only boxes whose selected flag is false. Example: a
                            // configured count of 5 gives from = 4, the fifth such measure; the
                            // search runs forward and then backward to the nearest one that
                            // appears in the steps.
                            int from = Math.min(Math.max(1, startLine), measures.size()) - 1;
                            int found = -1;
                            for (int i = from; i < measures.size(); i++) {
                                int index = BarCache.indexOfBar(stepList, (int[]) measures.get(i));
                                if (index >= 0) {
                                    found = index;
                                    break;
                                }
                            }
                            if (found < 0) {
                                for (int i = from - 1; i >= 0; i--) {
                                    int index = BarCache.indexOfBar(stepList, (int[]) measures.get(i));
                                    if (index >= 0) {
                                        found = index;
                                        break;
                                    }
                                }
                            }
                            if (found >= 0) {
                                start = found;
                            }
                        }
                    }
                }
                baseStep = start;
            } else {
                // Start from the top-left visible measure
                boolean panelShown = followPanel.getVisibility() == 0;
                float top;
                if (panelShown) {
                    top = followPanel.scrollOffset;
                } else {
                    top = 0F;
                }
                float bottom;
                if (panelShown) {
                    bottom = followPanel.scrollableExtent() + top;
                } else {
                    bottom = rootLayout.getHeight();
                }
                int lastPage = player.currentPage();
                int firstPage = panelShown ? followPanel.pageIndexAt(top) : lastPage;
                if (panelShown) {
                    lastPage = followPanel.pageIndexAt(bottom);
                }
                ArrayList visible = new ArrayList<>();
                RectF leftmost = null;
                Integer chosen = null;
                RectF topmost = null;
                int topmostIndex = -1;
                for (int i = 0; i < followSteps.size(); i++) {
                    int stepPage = ((int[]) followSteps.get(i))[0];
                    int stepBox = ((int[]) followSteps.get(i))[1];
                    if (stepPage >= firstPage && stepPage <= lastPage && stepPage < followPages.size()
                            && stepBox < ((ArrayList) followPages.get(stepPage)).size()) {
                        SelectionBox entry = (SelectionBox) ((ArrayList) followPages.get(stepPage)).get(stepBox);
                        if (!entry.selected) {
                            RectF bounds = entry.bounds;
                            RectF onScreen;
                            if (panelShown) {
                                onScreen = followPanel.toViewRect(stepPage, bounds);
                            } else {
                                PageCurlView view = pageView;
                                onScreen = PageCurlView.lerpRect(view.getDrawRect(view.currentBitmap), bounds);
                            }
                            // A measure is visible when its centre lies between the visible top
                            // and bottom.
                            if (onScreen != null && onScreen.centerY() >= top && onScreen.centerY() < bottom) {
                                visible.add(new Object[]{Integer.valueOf(i), onScreen});
                                if (topmost == null || onScreen.centerY() < topmost.centerY()) {
                                    topmost = onScreen;
                                    topmostIndex = i;
                                }
                            }
                        }
                    }
                }
                if (topmost != null) {
                    int pick = -1;
                    for (Object[] item : (ArrayList<Object[]>) visible) {
                        RectF rect = (RectF) item[1];
                        if (rect.top <= topmost.centerY() && rect.bottom >= topmost.centerY()
                                && (leftmost == null || rect.left < leftmost.left)) {
                            pick = (Integer) item[0];
                            leftmost = rect;
                        }
                    }
                    // Falls back to the topmost measure when no box spans its centre.
                    chosen = pick >= 0 ? pick : topmostIndex;
                }
                if (chosen != null) {
                    baseStep = chosen;
                }
            }
            waitingStart = false;
            selectedStart = true;
        } else {
            // Without a start pick the music begins immediately at baseStep.
            nextBeatTime = nowSeconds();
            if (ScoreUtil.isMetro2On()) {
                tempo.start(true);
            }
        }
        // The frame callback is posted once per run; stopFollow clears frameScheduled.
        if (!frameScheduled) {
            frameScheduled = true;
            Choreographer.getInstance().postFrameCallback(frameCallback);
        }
        refreshUi();
        updateFollow();
    }

    public final void stopFollow() {
        following = false;
        followOverride = null;
        waitingStart = false;
        selectedStart = false;
        standby = false;
        tempoToast.setVisibility(View.GONE);
        // Clearing frameScheduled lets the next startFollow post the frame callback again.
        frameScheduled = false;
        countInBeats = 0;
        if (ScoreUtil.isMetro2On()) {
            tempo.stop();
        }
        refreshUi();
        uiHandler.post(new ScoreActivityTask(this, 22));
    }

    public final void stepPage(int direction) {
        closeMenu();
        if (followPanel.getVisibility() == 0) {
            // In the scroll view a key steps the strip; if it moved and follow is on, auto-scroll
            // holds for 4 s, or until the start while in standby.
            boolean stepped = followPanel.scrollByStep(direction);
            if (stepped) {
                if (following) {
                    holdUntil = standby ? Double.MAX_VALUE : nowSeconds() + 4.0;
                }
                return;
            }
            // At the end of the strip the song changes instead; going back works only in a
            // playlist and not from the first song.
            if (direction > 0) {
                player.nextSong();
            } else {
                ScoreSession session = player;
                if (session.tempSong == null) {
                    int index = session.listIndex;
                    if (index > 0) {
                        session.goToSong(index - 1, -1);
                    }
                }
            }
            return;
        }
        if (direction > 0) {
            player.nextPage();
        } else {
            player.previousPage();
        }
    }

    public final void layoutOverlays() {
        // Nothing is laid out before the root view has a height.
        if (rootLayout.getHeight() == 0) {
            return;
        }
        SongEntry song = player.activeSong();
        int newBottom;
        if (song != null && currentPath != null) {
            boolean followUi = ScoreUtil.isFollowOn() && player.activeSong() != null && currentPath != null;
            boolean picking = standby && (waitingStart || selectedStart);
            boolean playingOn = following && !standby;
            // The status row is reserved only while follow controls are shown, matching
            // refreshUi's hide rule.
            if (followUi && (playingOn || picking || !currentPath.equals(lastLoadedKey) || lastLoadedKey.isEmpty())) {
                newBottom = Math.max(0, topInset);
            } else {
                newBottom = 0;
            }
            if (tempo.metronomeOn) {
                FrameLayout.LayoutParams mp = (FrameLayout.LayoutParams) metronomeButton.getLayoutParams();
                // Space is also reserved for the metronome button and the bottom bar, whichever
                // reaches higher.
                newBottom = Math.max(newBottom, mp.bottomMargin + mp.height);
            }
            View bar = bottomBar;
            if (bar != null && bar.getVisibility() == 0) {
                FrameLayout.LayoutParams bp = (FrameLayout.LayoutParams) bottomBar.getLayoutParams();
                int barBottom = bp.bottomMargin;
                newBottom = Math.max(newBottom, Math.max(bp.height, 0) + barBottom);
            }
        } else {
            newBottom = 0;
        }
        int reserved;
        if (newBottom > 0) {
            // Adds 12 dp above the highest control. Example: topInset 96 dp reserves 108 dp.
            reserved = UiStyle.dp(12F) + newBottom;
        } else {
            reserved = 0;
        }
        PageScrollView panel = followPanel;
        float targetInset;
        if (isFollowing()) {
            // While a start is being picked the strip's inset never shrinks, so the measures do
            // not jump under the finger.
            targetInset = Math.max(followPanel.bottomInset, reserved);
        } else {
            targetInset = reserved;
        }
        if (!(Math.abs(targetInset - panel.bottomInset) <= 0.5F)) {
            panel.bottomInset = targetInset;
            // The offset is clamped to the new maximum only when the strip is neither dragged nor
            // flinging.
            if (!panel.isDragging) {
                boolean scrolling = true;
                if (panel.scroller.isFinished()) {
                    ValueAnimator animator = panel.scrollAnimator;
                    if (animator != null) {
                        animator.isRunning();
                    }
                    scrolling = false;
                }
                if (!scrolling && panel.scrollOffset > panel.maxScrollOffset()) {
                    panel.setScrollOffset(panel.maxScrollOffset());
                }
            }
        }
        // In paged mode the page view gets a bottom margin, and the change is followed by a posted
        // task.
        if (followPanel.getVisibility() != 0 && !isFollowing()) {
            int margin = 0;
            if (pageView.getVisibility() == 0) {
                margin = reserved;
            }
            if (margin != bottomInset) {
                bottomInset = margin;
                FrameLayout.LayoutParams lp = (FrameLayout.LayoutParams) pageView.getLayoutParams();
                lp.bottomMargin = margin;
                pageView.setLayoutParams(lp);
                uiHandler.post(new ScoreActivityTask(this, 21));
            }
        }
    }

    public final boolean isFollowing() {
        // True only while a start is requested or picked, not while the music runs.
        return waitingStart || selectedStart;
    }

    public final void showStartPrompt(boolean start) {
        if (inputOverlay != null) {
            return;
        }
        closeMenu();
        ScoreOverlayView root = rootLayout;
        Integer bpm = tempo.bpm;
        String label = start ? "开始" : "好";
        // The callback gets start so it can tell a start prompt from a plain tempo change.
        HighlightIcon onDone = new HighlightIcon(this, start);
        BpmInputDialog dialog = new BpmInputDialog(root.getContext(), bpm, label, onDone);
        root.addView(dialog, new FrameLayout.LayoutParams(-1, -1));
        dialog.setAlpha(0F);
        dialog.animate().alpha(1F).setDuration(200L).start();
        View content = dialog.getChildAt(0);
        content.setTranslationY(UiStyle.density * 60F);
        content.animate().translationY(0F).setDuration(260L).setInterpolator(new DecelerateInterpolator(2F)).start();
        inputOverlay = dialog;
    }

    public final TextView makeSideButton(int delta, String label) {
        TextView view = UiStyle.createTextView(this, label, UiStyle.landscapeMode ? 26F : 34F, -1, 2);
        view.setGravity(Gravity.CENTER);
        view.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(-16745729, 0.7F), UiStyle.landscapeMode ? 16F : 20F));
        view.setVisibility(View.GONE);
        // The delta (−1 or +1) goes to the click and long-click listeners.
        view.setOnClickListener(new ValueClickListener(this, delta, 1));
        view.setOnLongClickListener(new ScoreLongClickListener(this, delta));
        UiStyle.setPressFeedback(view);
        // Gravity 83 is BOTTOM | LEFT, which placeBottomLeft expects.
        rootLayout.addView(view, new FrameLayout.LayoutParams(UiStyle.dp(80F), UiStyle.dp(80F), 83));
        return view;
    }

    public final void openMenu() {
        // With this preference the centre tap opens the song panel directly, in a mode chosen by
        // which stored title matches the temporary song.
        boolean centerDirect = ScoreUtil.getBoolPref("centerDirect", false);
        if (centerDirect) {
            SongEntry curSong = player.tempSong;
            if (curSong != null && curSong.title.equals(ScorePanelView.selectedTitle)) {
                openSongPanel(1, "");
            } else {
                curSong = player.tempSong;
                if (curSong != null && curSong.title.equals(ScorePanelView.pendingSelection)) {
                    openSongPanel(5, "");
                } else {
                    openSongPanel(0, "");
                }
            }
            return;
        }
        ToolbarView popup = menuPopup;
        // A second tap closes an open toolbar; no toolbar opens over the song panel.
        if (popup != null) {
            closeMenu();
        } else if (songPanel == null) {
            PlaylistData list = player.currentList();
            ArrayList lines = new ArrayList<>();
            ScoreSession session = player;
            SongEntry tempSong = session.tempSong;
            String title;
            if (tempSong != null) {
                title = tempSong.title;
                lines.add("临时打开");
            } else if (session.listIndex < list.songs.size()) {
                ArrayList songs = list.songs;
                title = ((SongEntry) songs.get(player.listIndex)).title;
                lines.add(list.title + " · 第 " + (player.listIndex + 1) + "/" + songs.size() + " 首");
            } else {
                // Without a valid list position the subtitle says there is no list or the list is
                // empty.
                lines.add(list.title.isEmpty() ? "还没有歌单"
                        : StringBuilders.join(new StringBuilder(), list.title, " · 空的"));
                title = "乐手看谱器";
            }
            if (currentPath != null && player.activeSong() != null) {
                int total = PdfPageRenderer.getPageCount(scoreFile(currentPath));
                if (total > 0) {
                    // Page numbers are 1-based and capped at the page count.
                    lines.add("第 " + (Math.min(player.currentPage(), total - 1) + 1) + "/" + total + " 页");
                }
            }
            String[] info = new String[]{title, TextUtils.join(" · ", lines)};
            ScoreSession current = player;
            VersionPreviewPanel panel;
            int clipCount;
            // Version count comes from the version store only for a playlist song.
            if (current.tempSong == null && current.selectedSong() != null && (panel = ScoreUtil.versionRepo) != null) {
                clipCount = panel.loadVersions(player.selectedSong()).size();
            } else {
                clipCount = 0;
            }
            // Compact screens in portrait get a wrapping toolbar.
            boolean wrap = UiStyle.landscapeMode && rootLayout.getWidth() < rootLayout.getHeight();
            ToolbarView toolbar = new ToolbarView(this, info[0], info[1], tempo.metronomeOn,
                    clipCount, wrap, new ScoreMenuHandler(this, 7));
            FrameLayout.LayoutParams toolbarParams = new FrameLayout.LayoutParams(-1, -2, 48);
            toolbarParams.topMargin = safeTopInset();
            rootLayout.addView(toolbar, toolbarParams);
            menuPopup = toolbar;
            // Measured at full width before layout so its height is known for the slide-in start
            // position.
            toolbar.measure(View.MeasureSpec.makeMeasureSpec(rootLayout.getWidth(), View.MeasureSpec.EXACTLY),
                    View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED));
            menuHeight = toolbar.getMeasuredHeight() + toolbarParams.topMargin;
            toolbar.setTranslationY(-menuHeight);
            toolbar.animate().translationY(0F)
                    .setDuration(250L)
                    .setInterpolator(new DecelerateInterpolator(1.6F))
                    .start();
            messageView.bringToFront();
        }
    }

    public final File scoreFile(String path) {
        return player.pdfFile(path);
    }

    @Override
    public final boolean dispatchKeyEvent(KeyEvent event) {
        if (ShopLicense.hasShopOverlay(this)) {
            return super.dispatchKeyEvent(event);
        }
        // Direction keys are consumed on both down and up so the system acts on neither, and only
        // the down reaches onKeyDown; text fields and the shop overlay get normal handling.
        if (!(getCurrentFocus() instanceof EditText) && keyDirection(event.getKeyCode()) != 0) {
            if (event.getAction() == KeyEvent.ACTION_DOWN) {
                onKeyDown(event.getKeyCode(), event);
            }
            return true;
        }
        return super.dispatchKeyEvent(event);
    }

    @Override
    public final boolean dispatchTouchEvent(MotionEvent event) {
        boolean used = false;
        if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
            boolean overlayOpen;
            // Edge swipes and taps on the page count only when no panel, dialog, shop overlay or
            // attached keypad is open and the touch misses every floating control.
            if (songPanel == null && inputOverlay == null && !ShopLicense.hasShopOverlay(this)) {
                View tool = (NoteKeypadView) KeyboardPanel.getInstance(this).host;
                if (!(tool != null && tool.getParent() != null)) {
                    boolean insideAny = touchInside(event, tempoBadge, metronomeButton, addButton, saveButton,
                            statusButton, minusButton, plusButton, repositionButton, bottomBar);
                    if (!insideAny) {
                        ViewGroup popup = menuPopup;
                        boolean insideMenu;
                        if (popup == null) {
                            insideMenu = false;
                        } else {
                            int count = popup.getChildCount();
                            View[] menuViews = new View[count];
                            for (int idx = 0; idx < count; idx++) {
                                menuViews[idx] = menuPopup.getChildAt(idx);
                            }
                            insideMenu = touchInside(event, menuViews);
                        }
                        // A touch inside the open toolbar's children does not count as a page
                        // touch.
                        overlayOpen = !insideMenu;
                    } else {
                        overlayOpen = false;
                    }
                } else {
                    overlayOpen = false;
                }
            } else {
                overlayOpen = false;
            }
            edgeSwipe = overlayOpen;
            swipeBlocked = false;
        }

        int action = event.getActionMasked();
        if (action == MotionEvent.ACTION_DOWN) {
            swipeActive = false;
            touchStartX = event.getX();
            touchStartY = event.getY();
            // One tracker per gesture: the old one is recycled on each down.
            VelocityTracker oldTracker = velocityTracker;
            if (oldTracker != null) {
                oldTracker.recycle();
            }
            velocityTracker = VelocityTracker.obtain();
        }
        VelocityTracker tracker = velocityTracker;
        if (tracker != null) {
            tracker.addMovement(event);
        }

        if (!swipeActive) {
            // A swipe turn starts only with one finger in the paged view at normal zoom, with no
            // overlay, no start pick and no follow running.
            if (action == MotionEvent.ACTION_MOVE && edgeSwipe && event.getPointerCount() <= 1
                    && followPanel.getVisibility() != 0 && pageView.getVisibility() == 0 && pageView.zoom <= 1.01F
                    && songPanel == null && inputOverlay == null && !swipeBlocked
                    && (!standby || !waitingStart && !selectedStart) && !following) {
                float dx = event.getX() - touchStartX;
                float dy = event.getY() - touchStartY;
                // Needs 14 units of horizontal travel and a path more horizontal than 1.3 ×
                // vertical.
                if (!(Math.abs(dx) < UiStyle.density * 14F) && !(Math.abs(dx) < Math.abs(dy) * 1.3F)) {
                    // A leftward drag turns forward.
                    int direction = (dx < 0F) ? 1 : -1;
                    ScoreSession session = player;
                    SongEntry tempSong = session.tempSong;
                    Bitmap target;
                    // A temporary song turns only within its own pages.
                    if (tempSong != null) {
                        String tempPath = session.resolveLocalId(tempSong);
                        int nextPage = player.tempPage + direction;
                        if (tempPath != null && nextPage >= 0 && nextPage < PdfPageRenderer.getPageCount(scoreFile(tempPath))) {
                            target = pageBitmap(nextPage, tempPath);
                        } else {
                            target = null;
                        }
                    } else {
                        SongEntry selected = session.selectedSong();
                        if (selected != null) {
                            String baseLocal = player.resolveLocalId(selected);
                            if (baseLocal != null) {
                                int maxPages = Math.max(1, PdfPageRenderer.getPageCount(scoreFile(baseLocal)));
                                ScoreSession current = player;
                                int currentPage = current.pageIndex;
                                ArrayList songList = current.currentList().songs;
                                if (direction > 0) {
                                    int nextPage = currentPage + 1;
                                    if (nextPage < maxPages) {
                                        // Within the same song the next page is annotated like the
                                        // page shown; at the last page the next song's remembered
                                        // page, or its first, is used.
                                        target = annotatePage(pageBitmap(nextPage, baseLocal), baseLocal, nextPage, maxPages, buildStamp(), true);
                                    } else if (player.listIndex + 1 < songList.size()) {
                                        SongEntry nextSong = (SongEntry) songList.get(player.listIndex + 1);
                                        String nextPath = player.resolveLocalId(nextSong);
                                        if (nextPath != null) {
                                            int nextMax = Math.max(1, PdfPageRenderer.getPageCount(scoreFile(nextPath)));
                                            Integer startBoxed = (Integer) player.pagePositions.get(nextSong.id);
                                            target = pageBitmap(Math.min(Math.max(0, startBoxed != null ? startBoxed.intValue() : 0),
                                                    nextMax - 1), nextPath);
                                        } else {
                                            target = null;
                                        }
                                    } else {
                                        target = null;
                                    }
                                } else {
                                    if (currentPage > 0) {
                                        int pageIdx = currentPage - 1;
                                        target = annotatePage(pageBitmap(pageIdx, baseLocal), baseLocal, pageIdx, maxPages, buildStamp(), true);
                                    } else {
                                        int songIdx = player.listIndex;
                                        if (songIdx > 0) {
                                            SongEntry prevSong = (SongEntry) songList.get(songIdx - 1);
                                            String prevPath = player.resolveLocalId(prevSong);
                                            if (prevPath != null) {
                                                int prevMax = Math.max(1, PdfPageRenderer.getPageCount(scoreFile(prevPath)));
                                                Integer startBoxed = (Integer) player.pagePositions.get(prevSong.id);
                                                // Going back past the first page shows the previous
                                                // song's remembered page, or its last page.
                                                target = pageBitmap(Math.min(Math.max(0,
                                                        startBoxed != null ? startBoxed.intValue() : prevMax - 1), prevMax - 1), prevPath);
                                            } else {
                                                target = null;
                                            }
                                        } else {
                                            target = null;
                                        }
                                    }
                                }
                            } else {
                                target = null;
                            }
                        } else {
                            target = null;
                        }
                    }
                    if (target != null) {
                        swipeActive = true;
                        swipeDirection = direction;
                        // Shifting the start by the threshold makes the turn begin at zero
                        // progress from where the finger is now.
                        touchStartX = event.getX() + (direction > 0 ? 14F * UiStyle.density : -(14F * UiStyle.density));
                        // A cancel event makes the detectors and child views drop the gesture that
                        // the swipe is taking over.
                        MotionEvent cancelEvent = MotionEvent.obtain(event);
                        cancelEvent.setAction(MotionEvent.ACTION_CANCEL);
                        gestureDetector.onTouchEvent(cancelEvent);
                        scaleDetector.onTouchEvent(cancelEvent);
                        super.dispatchTouchEvent(cancelEvent);
                        cancelEvent.recycle();
                        PageCurlView curlView = pageView;
                        ValueAnimator animator = curlView.transitionAnimator;
                        if (animator != null) {
                            animator.cancel();
                            curlView.transitionAnimator = null;
                        }
                        curlView.animating = true;
                        if (direction > 0) {
                            // Forward turns go from the shown page to the target with progress
                            // starting at 0; backward turns start at 1.
                            curlView.setTransition(curlView.currentBitmap, target, 1);
                        } else {
                            curlView.setTransition(target, curlView.currentBitmap, -1);
                        }
                        curlView.transitionProgress = direction > 0 ? 0F : 1F;
                        curlView.invalidate();
                        used = true;
                    }
                }
            }
        } else {
            float width = rootLayout.getWidth();
            float startX;
            float currentX;
            if (swipeDirection > 0) {
                startX = touchStartX;
                currentX = event.getX();
            } else {
                startX = event.getX();
                currentX = touchStartX;
            }
            // Progress is the drag distance as a fraction of the width in the turn's direction.
            float dragProgress = (startX - currentX) / width;
            if (action == MotionEvent.ACTION_MOVE) {
                PageCurlView curlView = pageView;
                // Scaled by 1.1 so the turn completes before the finger reaches the edge.
                float clamped = Math.max(0F, Math.min(1F, dragProgress * 1.1F));
                curlView.transitionProgress = curlView.transitionType <= 0 ? 1F - clamped : clamped;
                curlView.invalidate();
            }
            if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
                swipeActive = false;
                velocityTracker.computeCurrentVelocity(1000);
                float velocityX;
                if (action == MotionEvent.ACTION_CANCEL) {
                    velocityX = 0F;
                } else {
                    velocityX = velocityTracker.getXVelocity();
                }
                int direction = swipeDirection;
                PageCurlView curlView = pageView;
                DispatchRunnable2 onDone = new DispatchRunnable2(this, direction, 5);
                curlView.animating = false;
                float viewWidth = curlView.getWidth();
                int type = curlView.transitionType;
                // Commit the turn on a far enough drag or a fast enough fling
                boolean commit;
                // A forward turn commits on a leftward fling faster than half a width per second,
                // or past 30% progress unless flung back faster than 0.3 width per second;
                // backward turns mirror this around 70%.
                if (type > 0 ? !(velocityX < -0.5F * viewWidth) && (!(curlView.transitionProgress > 0.3F) || !(velocityX < viewWidth * 0.3F))
                        : !(velocityX > 0.5F * viewWidth) && (!(curlView.transitionProgress < 0.7F) || !(velocityX > viewWidth * -0.3F))) {
                    commit = false;
                } else {
                    commit = true;
                }
                float end = (commit ? type > 0 : type <= 0) ? 1F : 0F;
                // Duration is 90 ms plus 220 ms times the distance left. Example: committing from
                // 0.5 takes 200 ms.
                long duration = (long) (Math.abs(end - curlView.transitionProgress) * 220F + 90F);
                if (commit) {
                    // A committed turn passes the target bitmap and a callback carrying the
                    // direction to run when the animation ends.
                    Bitmap bitmap = curlView.transitionType > 0 ? curlView.toBitmap : curlView.fromBitmap;
                    curlView.startTransition(end, duration, new DispatchTask2(curlView, bitmap, onDone, 10));
                } else {
                    curlView.startTransition(end, duration, null);
                }
            }
            used = true;
        }
        if (used) {
            return true;
        }
        // Gesture detectors only see gestures that began on the page itself.
        if (edgeSwipe) {
            scaleDetector.onTouchEvent(event);
            gestureDetector.onTouchEvent(event);
        }
        if (event.getActionMasked() == MotionEvent.ACTION_UP || event.getActionMasked() == MotionEvent.ACTION_CANCEL) {
            uiHandler.post(new ScoreActivityTask(this, 23));
        }
        return super.dispatchTouchEvent(event);
    }

    public final void showToast(String text) {
        messageView.setText(text);
        messageView.setMaxWidth(rootLayout.getWidth() - UiStyle.dp(40F));
        FrameLayout.LayoutParams params = (FrameLayout.LayoutParams) messageView.getLayoutParams();
        // Messages sit 42% down the screen.
        params.topMargin = Math.round(rootLayout.getHeight() * 0.42F);
        messageView.setLayoutParams(params);
        messageView.animate().cancel();
        messageView.setAlpha(1F);
        messageView.bringToFront();
        Handler handler = uiHandler;
        handler.removeCallbacks(hideHintTask);
        handler.postDelayed(hideHintTask, 2500L);
    }

    /** Returns {step index, fraction within step} for the elapsed time, counting from the base step. */
    public final double[] locateBeat(double elapsed, double barSec) {
        int idx = baseStep;
        // A negative time (count-in or standby) clamps to the start of baseStep.
        elapsed = Math.max(0, elapsed);
        while (idx < followSteps.size()) {
            double nominal = barSec;
            if (idx < stepBeats.size()) {
                double multiplier = ((Double) stepBeats.get(idx)).doubleValue();
                nominal *= multiplier;
            }
            // Example: 2 s bars, step lengths 1, 0.5, 1, baseStep 0, elapsed 2.5 s: step 0 takes 2
            // s, the remaining 0.5 s is half of step 1, so {1, 0.5}.
            if (elapsed < nominal) {
                return new double[]{idx, elapsed / nominal};
            }
            elapsed -= nominal;
            idx++;
        }
        // Past the last step it returns the step count, which callers treat as finished.
        return new double[]{followSteps.size(), 0};
    }

    public final Integer currentBeatIndex() {
        Metronome metronome = tempo;
        if (metronome.bpm == null) {
            return null;
        }
        double barSec = Math.max(1, metronome.beats) * 60.0 / tempo.bpm.intValue();
        // Returns a step index, despite the name; null without a tempo.
        return (int) locateBeat(nowSeconds() - nextBeatTime, barSec)[0];
    }

    public final void updateFollow() {
        if (!following) {
            return;
        }
        Metronome metronome = tempo;
        if (metronome.bpm == null) {
            return;
        }
        double barSec = Math.max(1, metronome.beats) * 60.0 / tempo.bpm.intValue();
        double elapsed = nowSeconds() - nextBeatTime;

        int newCountIn;
        if (elapsed < 0.0 && !standby) {
            // Counts whole beats until the start. Example: 1.2 s early at 120 bpm gives 2.4, so 3;
            // the 1e-6 keeps an exact beat from rounding up.
            newCountIn = (int) Math.ceil(-elapsed * tempo.bpm.intValue() / 60.0 - 1e-06);
        } else {
            newCountIn = 0;
        }
        if (newCountIn != countInBeats) {
            countInBeats = newCountIn;
            refreshUi();
        }

        double[] p = locateBeat(elapsed, barSec);
        int idx = (int) p[0];
        float inStepPos = (float) p[1];

        // At the end the run stops, and with auto-next on the next song is armed after 1.5 s.
        if (idx >= followSteps.size()) {
            String cur = currentPath;
            lastLoadedKey = cur == null ? "" : cur;
            stopFollow();
            if (ScoreUtil.getBoolPref("followAutoNext2", false) && cur != null) {
                showToast("下一首…");
                uiHandler.postDelayed(new FollowArmTask(0, this, cur), 1500L);
            }
            return;
        }

        // Look ahead so the page turns a little before the music reaches it
        int futureIdx = Math.min((int) locateBeat(elapsed
                + (ScoreUtil.getIntPref(3, "followTurnEarly2") != 3 ? ScoreUtil.getIntPref(3, "followTurnEarly2") * 0.5 * barSec : 0.5),
                barSec)[0], followSteps.size() - 1);

        int style = ScoreUtil.getIntPref(2, "followStyle2");
        if (followPanel.getVisibility() == 0) {
            double nowSec = nowSeconds();
            PageScrollView sv = followPanel;
            // A drag or running fling holds auto-scroll for 4 s, or until the start in standby.
            if (!sv.isDragging) {
                boolean moving;
                if (sv.scroller.isFinished()) {
                    ValueAnimator animator = sv.scrollAnimator;
                    if (animator != null) {
                        animator.isRunning();
                    }
                    moving = false;
                } else {
                    moving = true;
                }
                if (moving) {
                    holdUntil = standby ? Double.MAX_VALUE : nowSec + 4.0;
                }
            } else {
                holdUntil = standby ? Double.MAX_VALUE : nowSec + 4.0;
            }
            // Scrolling waits while held, in standby and during a count-in.
            boolean waitForFix = nowSec < holdUntil || standby || elapsed < 0.0;

            int page = ((int[]) followSteps.get(idx))[0];
            int step = ((int[]) followSteps.get(idx))[1];
            int page2 = ((int[]) followSteps.get(futureIdx))[0];
            int step2 = ((int[]) followSteps.get(futureIdx))[1];
            if (page < followPages.size() && step < ((ArrayList) followPages.get(page)).size()) {
                RectF r = followPanel.toViewRect(page, ((SelectionBox) ((ArrayList) followPages.get(page)).get(step)).bounds);
                if (r == null) {
                    return;
                }
                PageScrollView shown = followPanel;
                float off = shown.scrollOffset;
                float vh = shown.getHeight();
                float maxOff = followPanel.scrollableExtent();
                float top = safeTopInset();
                // The margin keeps the measure clear of the top inset plus 50 units, at most 30%
                // of the view.
                float margin = Math.min(0.3F, (UiStyle.density * 50F + top) / Math.max(1F, vh));

                // A jump is any step between now and the look-ahead that is not the next box on
                // the same page or the first box of the next page, such as a repeat.
                boolean jump;
                int bp = idx;
                while (true) {
                    if (bp >= futureIdx) {
                        jump = false;
                        break;
                    }
                    int[] n0 = (int[]) followSteps.get(bp);
                    bp++;
                    int[] n1 = (int[]) followSteps.get(bp);
                    boolean sameRun = n1[0] == n0[0] && n1[1] == n0[1] + 1;
                    boolean colWrap = n1[0] == n0[0] + 1 && n1[1] == 0;
                    if (!sameRun && !colWrap) {
                        jump = true;
                        break;
                    }
                }

                RectF fp;
                if (page2 < followPages.size() && step2 < ((ArrayList) followPages.get(page2)).size()) {
                    fp = followPanel.toViewRect(page2, ((SelectionBox) ((ArrayList) followPages.get(page2)).get(step2)).bounds);
                } else {
                    fp = null;
                }
                // With a jump ahead, or the look-ahead measure off screen, the strip scrolls to
                // the look-ahead measure only if it is off screen; otherwise it keeps the current
                // measure in view.
                if (fp != null && (jump || fp.bottom < off || fp.top > off + maxOff)) {
                    if (!waitForFix && (fp.bottom < off || fp.top > off + maxOff)) {
                        followPanel.ensureVisible(fp, margin, Math.max(0.22F, 0.04F + margin));
                    }
                } else if (!waitForFix) {
                    followPanel.ensureVisible(r, margin, Math.max(0.22F, 0.04F + margin));
                }

                RectF und2 = new RectF(r);
                und2.inset(0F, -(UiStyle.density * 4F));
                // The cursor line sits at the step's elapsed fraction across the measure. Example:
                // a measure from 100 to 300 px at 0.25 gives 150 px.
                float lx = Math.round(r.width() * inStepPos + r.left);
                if (style == 0) {
                    und2 = null;
                }
                RectF hi2;
                if (style == 1) {
                    hi2 = null;
                } else {
                    float halfWidth = UiStyle.density * 2F;
                    float extend = UiStyle.density * 8F;
                    // Cursor is 4 units wide and reaches 8 units above and below the measure.
                    hi2 = new RectF(lx - halfWidth, r.top - extend, halfWidth + lx, extend + r.bottom);
                }
                // Unchanged rectangles skip the invalidate, since this runs every frame.
                if (rectEquals(und2, followPanel.highlightRect) && rectEquals(hi2, followPanel.activeRect)) {
                    return;
                }
                PageScrollView target = followPanel;
                target.highlightRect = und2;
                target.activeRect = hi2;
                target.invalidate();
                return;
            }
            return;
        }

        // In paged mode the page turns as soon as the look-ahead step is on another page;
        // scrollPending stops refreshSong from re-anchoring.
        if (((int[]) followSteps.get(futureIdx))[0] != player.currentPage()) {
            PageCurlView pv = pageView;
            if (pv.focusRect != null || pv.highlightRect != null) {
                pv.focusRect = null;
                pv.highlightRect = null;
                pv.invalidate();
            }
            // No automatic turn while a start is being picked.
            if (!isFollowing()) {
                scrollPending = true;
                player.setPage(((int[]) followSteps.get(futureIdx))[0]);
            }
            return;
        }

        int page1 = ((int[]) followSteps.get(idx))[0];
        int step1 = ((int[]) followSteps.get(idx))[1];
        // Highlights are drawn only on the current page and only when no turn is animating.
        if (page1 == player.currentPage() && pageView.transitionType == 0) {
            if (page1 < followPages.size() && step1 < ((ArrayList) followPages.get(page1)).size()) {
                PageCurlView pv = pageView;
                RectF rect = PageCurlView.lerpRect(pv.getDrawRect(pv.currentBitmap),
                        ((SelectionBox) ((ArrayList) followPages.get(page1)).get(step1)).bounds);
                RectF und = new RectF(rect);
                und.inset(0F, -(UiStyle.density * 4F));
                float lx2 = Math.round(rect.width() * inStepPos + rect.left);
                if (style == 0) {
                    und = null;
                }
                RectF act;
                if (style == 1) {
                    act = null;
                } else {
                    float halfWidth = UiStyle.density * 2F;
                    float extend = UiStyle.density * 8F;
                    act = new RectF(lx2 - halfWidth, rect.top - extend, halfWidth + lx2, extend + rect.bottom);
                }
                boolean changed = !rectEquals(und, pageView.highlightRect) || !rectEquals(act, pageView.focusRect);
                if (changed) {
                    pageView.highlightRect = und;
                    pageView.focusRect = act;
                    pageView.invalidate();
                }
            }
            return;
        }
        PageCurlView pv = pageView;
        if (pv.focusRect != null || pv.highlightRect != null) {
            pv.focusRect = null;
            pv.highlightRect = null;
            pv.invalidate();
        }
    }

    public final void handleIntent(Intent intent) {
        if (intent == null || intent.getAction() == null) {
            return;
        }
        ArrayList uris = new ArrayList<>();
        // A view request brings one URI, a share brings one stream, a multi-share brings a list.
        if (Intent.ACTION_VIEW.equals(intent.getAction()) && intent.getData() != null) {
            uris.add(intent.getData());
        } else if (Intent.ACTION_SEND.equals(intent.getAction())) {
            Uri streamUri = (Uri) intent.getParcelableExtra(Intent.EXTRA_STREAM);
            if (streamUri != null) {
                uris.add(streamUri);
            }
        } else if (Intent.ACTION_SEND_MULTIPLE.equals(intent.getAction())) {
            ArrayList streams = intent.getParcelableArrayListExtra(Intent.EXTRA_STREAM);
            if (streams != null) {
                uris.addAll(streams);
            }
        }
        if (uris.isEmpty()) {
            return;
        }
        // Replaces the stored intent so a later getIntent does not import the same files again.
        setIntent(new Intent());
        // Several files go to the library's IO executor; a single file is copied on this
        // activity's executor.
        if (uris.size() > 1) {
            showToast("正在导入 " + uris.size() + " 份…");
            PdfLibrary lib = PdfLibrary.instance;
            ScoreMenuHandler handler = new ScoreMenuHandler(this, 6);
            DispatchTask2 task = new DispatchTask2(lib, uris, handler, 9);
            lib.ioExecutor.submit(task);
            return;
        }
        Uri single = (Uri) uris.get(0);
        EventTask copy = new EventTask(this, single, 16);
        executor.submit(copy);
    }

    public final void hideSystemUi() {
        // Below API 30 immersive sticky flags hide both bars; later versions use the insets
        // controller.
        if (Build.VERSION.SDK_INT < 30) {
            int sysUiFlag = View.SYSTEM_UI_FLAG_LAYOUT_STABLE
                    | View.SYSTEM_UI_FLAG_LAYOUT_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_FULLSCREEN
                    | View.SYSTEM_UI_FLAG_HIDE_NAVIGATION
                    | View.SYSTEM_UI_FLAG_IMMERSIVE_STICKY;
            getWindow().getDecorView().setSystemUiVisibility(sysUiFlag);
            return;
        }

        WindowInsetsHelper.disableFitSystemWindows(getWindow());

        WindowInsetsController controller = getWindow().getInsetsController();
        if (controller == null) {
            return;
        }

        int hideTypes = WindowInsets.Type.statusBars() | WindowInsets.Type.navigationBars();
        controller.hide(hideTypes);
        WindowInsetsHelper.setTransientBarsBehavior(controller);
    }

    public final void closeSongPanel() {
        ScorePanelView panel = songPanel;
        if (panel == null) {
            return;
        }
        // Clearing songPanel first lets refreshUi show the status controls again.
        songPanel = null;
        refreshUi();
        panel.hideKeyboard();
        PdfCacheCleaner clean = new PdfCacheCleaner(this, panel, 1);
        panel.setEnabled(false);
        // Slides out by the same distance it slid in over 220 ms; cleanup runs when the fade ends.
        float shift = Math.min(620 * UiStyle.density, panel.activity.rootLayout.getWidth() * 0.6F);
        long duration = 220;
        AccelerateInterpolator accel = new AccelerateInterpolator();
        panel.panel.animate().translationX(-shift).setDuration(duration).setInterpolator(accel).start();
        panel.shadow.animate().translationX(-shift).setDuration(duration).setInterpolator(accel).start();
        panel.animate().alpha(0F).setDuration(duration).withEndAction(clean).start();
        hideSystemUi();
        // Focus returns to the sink so direction keys work again.
        focusSink.requestFocus();
    }

    public final void closeMenu() {
        View popup = menuPopup;
        if (popup == null) {
            return;
        }
        // Cleared at once so other code treats the menu as closed while it slides out; the view is
        // removed when the animation ends.
        menuPopup = null;
        popup.animate().cancel();
        popup.animate().translationY(-menuHeight)
                .setDuration(180L)
                .setInterpolator(new AccelerateInterpolator())
                .withEndAction(new EventTask(this, popup, 15))
                .start();
    }

    /** Maps a screen point to {page index, normalized point on that page}, or null when nothing is hit. */
    public final Object[] pageHit(float x, float y) {
        Object[] result = null;
        if (followPanel.getVisibility() == 0) {
            PageScrollView panel = followPanel;
            // Converts to strip content coordinates, then finds the page box containing the point;
            // null when none does.
            float contentY = y + panel.scrollOffset;
            int index = 0;
            RectF bounds;
            while (true) {
                ArrayList pageBounds = panel.pageBounds;
                if (index >= pageBounds.size()) {
                    return result;
                }
                bounds = (RectF) pageBounds.get(index);
                if (bounds.contains(x, contentY)) {
                    break;
                }
                index++;
            }
            result = new Object[2];
            ArrayList ranges = panel.pageRanges;
            float rangeTop = ((float[]) ranges.get(index))[0];
            float rangeBottom = ((float[]) ranges.get(index))[1];
            result[0] = index;
            // Vertical position is mapped back into the uncropped page. Example: range 0.1–0.9,
            // halfway down the box gives 0.1 + 0.8 × 0.5 = 0.5.
            result[1] = new PointF((x - bounds.left) / bounds.width(),
                    (rangeBottom - rangeTop) * ((contentY - bounds.top) / bounds.height()) + rangeTop);
            return result;
        }
        PageCurlView view = pageView;
        RectF fit = view.getDrawRect(view.currentBitmap);
        // An empty draw rect means no page is shown.
        if (fit.width() <= 0F) {
            return null;
        }
        Object[] hit = new Object[2];
        PageCurlView current = pageView;
        float zoom = current.zoom;
        // Undoes zoom and pan before normalising to the page's draw rect.
        PointF local = new PointF((x - current.offsetX) / zoom, (y - current.offsetY) / zoom);
        hit[0] = player.currentPage();
        hit[1] = new PointF((local.x - fit.left) / fit.width(), (local.y - fit.top) / fit.height());
        return hit;
    }

    public final void bringFrontOverlays() {
        // Restores z-order: floating controls, then menu, song panel, message and dialog on top.
        View[] views = {tempoBadge, metronomeButton, addButton, saveButton, bottomBar, statusButton,
                minusButton, plusButton, repositionButton, tempoToast};
        for (int i = 0; i < 10; i++) {
            View view = views[i];
            if (view != null) {
                view.bringToFront();
            }
        }
        if (menuPopup != null) {
            menuPopup.bringToFront();
        }
        if (songPanel != null) {
            songPanel.bringToFront();
        }
        messageView.bringToFront();
        if (inputOverlay != null) {
            inputOverlay.bringToFront();
        }
    }

    @Override
    public final void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // System bars may have appeared for the picker, so they are hidden again.
        hideSystemUi();
        if (resultCode == Activity.RESULT_OK && data != null) {
            // Request 72 is the folder picker: keeps read access to the new folder, releases the
            // old one, stores the new one and resets the library listing.
            if (requestCode == 72 && data.getData() != null) {
                PdfLibrary lib = PdfLibrary.instance;
                Uri uri = data.getData();
                String prev = UiStyle.prefs.getString("libFolder", null);
                ContentResolver resolver = lib.appContext.getContentResolver();
                try {
                    resolver.takePersistableUriPermission(uri, Intent.FLAG_GRANT_READ_URI_PERMISSION);
                } catch (Throwable ignored) {
                }
                if (prev != null && !prev.equals(uri.toString())) {
                    try {
                        resolver.releasePersistableUriPermission(Uri.parse(prev), Intent.FLAG_GRANT_READ_URI_PERMISSION);
                    } catch (Throwable ignored) {
                    }
                }
                UiStyle.prefs.edit().putString("libFolder", uri.toString()).apply();
                lib.cachedExtFiles = new ArrayList<>();
                lib.treeName = "";
                lib.treeSummary = "";
                lib.reload();
                ScorePanelView panel = songPanel;
                if (panel != null) {
                    panel.showToast("正在列这个文件夹里的谱…");
                } else {
                    showToast("正在列这个文件夹里的谱…");
                }
            } else if (requestCode == 71) {
                ArrayList uris = new ArrayList<>();
                if (data.getClipData() != null) {
                    for (int i = 0; i < data.getClipData().getItemCount(); i++) {
                        uris.add(data.getClipData().getItemAt(i).getUri());
                    }
                } else if (data.getData() != null) {
                    uris.add(data.getData());
                }
                if (uris.isEmpty()) {
                    return;
                }
                String toast = "正在导入 " + uris.size() + " 份…";
                ScorePanelView panel = songPanel;
                if (panel != null) {
                    panel.showToast(toast);
                } else {
                    showToast(toast);
                }
                PdfLibrary lib = PdfLibrary.instance;
                ScoreMenuHandler handler = new ScoreMenuHandler(this, 5);
                DispatchTask2 task = new DispatchTask2(lib, uris, handler, 9);
                lib.ioExecutor.submit(task);
            }
        }
    }

    @Override
    public final void onBackPressed() {
        // Back closes things one at a time: tempo dialog, keypad, panel submode or panel, menu,
        // then a follow run; only then does the activity handle back normally.
        if (ShopLicense.hasShopOverlay(this)) {
            super.onBackPressed();
            return;
        }
        BpmInputDialog dialog = inputOverlay;
        if (dialog != null) {
            dialog.dismiss(null);
            return;
        }
        View keypad = (NoteKeypadView) KeyboardPanel.getInstance(this).host;
        if (keypad != null && keypad.getParent() != null) {
            NoteKeypadView open = (NoteKeypadView) KeyboardPanel.getInstance(this).host;
            if (open != null) {
                open.removeSelf();
            }
            return;
        }
        ScorePanelView panel = songPanel;
        if (panel != null) {
            if (panel.mode != 0) {
                panel.switchMode(panel.getCategory());
            } else {
                closeSongPanel();
            }
            return;
        }
        if (menuPopup != null) {
            closeMenu();
            return;
        }
        if (!following && !waitingStart) {
            super.onBackPressed();
            return;
        }
        stopFollow();
    }

    @Override
    public final void onConfigurationChanged(Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }

    @Override
    public final void onDestroy() {
        // Tasks already submitted still run; new ones are refused.
        executor.shutdown();
        super.onDestroy();
    }

    @Override
    public final void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        UiStyle.prefs = getSharedPreferences("pujia", 0);

        DisplayMetrics dm = new DisplayMetrics();
        WindowManager wm = (WindowManager) getSystemService(Context.WINDOW_SERVICE);
        wm.getDefaultDisplay().getRealMetrics(dm);
        int widthPx = dm.widthPixels;
        int heightPx = dm.heightPixels;
        float minSide = Math.min(widthPx, heightPx);
        // Compact layout is chosen when the short side is under 600 dp; UiStyle.density is then
        // the short side in pixels over 430 (compact) or 834, so sizes scale with the screen.
        // Example: a 1080 px short side on a compact screen gives about 2.51.
        UiStyle.landscapeMode = minSide / dm.density < 600F;
        float baseLong = (UiStyle.landscapeMode) ? 430F : 834F;
        UiStyle.density = minSide / baseLong;

        if (UiStyle.iconTypeface == null) {
            try {
                UiStyle.iconTypeface = Typeface.createFromAsset(getAssets(), "mi.otf");
            } catch (Throwable ignored) {
            }
        }
        // Keeps the screen on while a score is shown.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);

        player = new ScoreSession(getFilesDir());

        if (PdfLibrary.instance == null) {
            new PdfLibrary(this);
        }

        File filesDir = getFilesDir();
        File annDir = new File(filesDir, "ann");
        DrawingStorage.baseDir = annDir;
        annDir.mkdirs();

        // Pens load once per process: the saved pen and preset list, defaults on any parse
        // failure, and a copy of the first preset (or a new pen) when none was saved.
        if (PenPresets.currentPen == null) {
            ArrayList presets = PenPresets.presets;
            presets.clear();
            try {
                String curJson = UiStyle.prefs.getString("penCur", null);
                String listJson = UiStyle.prefs.getString("penPresets", null);
                if (curJson != null) {
                    PenPresets.currentPen = PenStyle.fromJson(new JSONObject(curJson));
                }
                if (listJson != null) {
                    JSONArray arr = new JSONArray(listJson);
                    for (int i = 0; i < arr.length(); i++) {
                        presets.add(PenStyle.fromJson(arr.getJSONObject(i)));
                    }
                } else {
                    PenPresets.addDefaultPresets();
                }
            } catch (Throwable ignored) {
                presets.clear();
                PenPresets.addDefaultPresets();
            }
            if (PenPresets.currentPen == null) {
                PenPresets.currentPen = presets.isEmpty() ? new PenStyle() : ((PenStyle) presets.get(0)).copy();
            }
        }

        // Moves an old view-mode setting to its current key, written at once with commit.
        if (UiStyle.prefs.contains("annViewMode")) {
            UiStyle.prefs.edit().putInt("viewMode", UiStyle.prefs.getInt("annViewMode", 2)).remove("annViewMode").commit();
        }

        AnnotationController ctrl = new AnnotationController(this);
        AnnotationController.sharedInstance = ctrl;

        ScoreUtil.annotator = new ActionItem(0);
        ScoreUtil.shareTool = new ActionItem(1);

        ScoreSession session = player;
        TaskRunnable2 taskRunnable2 = new TaskRunnable2(ctrl, 0);
        ArrayList sessionListeners = session.listeners;
        if (!sessionListeners.contains(taskRunnable2)) {
            sessionListeners.add(taskRunnable2);
        }

        PenPresets.onChange = new PendingFlushTask();

        Window window = getWindow();
        // Wraps the window callback so the annotation controller sees window events first.
        window.setCallback(ctrl.toolState = new WindowCallbackProxy(window.getCallback(), ctrl));

        ClipboardImportHint clipboardImportHint = new ClipboardImportHint(this);
        VersionPreviewPanel versionPanel = VersionPreviewPanel.instance = new VersionPreviewPanel(clipboardImportHint, this);
        ScoreUtil.scoreLoader = new ModelHolder(clipboardImportHint);
        ScoreUtil.scoreSaver = new ModelHolder(clipboardImportHint);
        ScoreUtil.versionRepo = versionPanel;
        uiHandler.post(new ClipboardCheckTask(clipboardImportHint, 0));

        ShopLicense.init(this);
        ScoreUtil.membership = new ScoreMenuHandler(this, 1);
        ScoreUtil.memberCard = new ActionItem(14);
        ScoreUtil.support = new ScoreMenuHandler(this, 4);
        ScoreUtil.pianoTool = new ActionItem(15);
        ScoreUtil.transposer = new ActionItem(16);

        tempo = new Metronome();
        followCache = new BarCache(getFilesDir());
        followCache.beatsPerBar = Math.max(1, tempo.beats);

        // The first background task is queued before views exist; the single thread runs tasks in
        // order.
        executor.submit(new ScoreActivityTask(this, 19));

        rootLayout = new ScoreOverlayView(this, this, 1);
        rootLayout.setBackgroundColor(-1);
        setContentView(rootLayout);

        // Children are added bottom to top: page view, strip, texts, dividers, controls, messages;
        // later views draw above earlier ones.
        pageView = new PageCurlView(this);
        rootLayout.addView(pageView, new FrameLayout.LayoutParams(-1, -1));

        followPanel = new PageScrollView(this);
        followPanel.setVisibility(View.GONE);
        followPanel.scrollListener = new ScoreActivityTask(this, 20);
        rootLayout.addView(followPanel, new FrameLayout.LayoutParams(-1, -1));

        hintText = UiStyle.createTextView(this, "乐手看谱器\n\n点屏幕中间：搜谱、打开歌单", 30F, -1724105661, 1);
        hintText.setGravity(Gravity.CENTER);
        FrameLayout.LayoutParams hintParams = new FrameLayout.LayoutParams(-2, -2, 17);
        hintParams.leftMargin = hintParams.rightMargin = UiStyle.dp(30F);
        rootLayout.addView(hintText, hintParams);

        positionText = UiStyle.createTextView(this, "", 13F, 1493172224, 0);
        positionText.setFontFeatureSettings("tnum");
        // Gravity 8388693 is BOTTOM | END.
        FrameLayout.LayoutParams posParams = new FrameLayout.LayoutParams(-2, -2, 8388693);
        posParams.rightMargin = UiStyle.dp(10F);
        posParams.bottomMargin = UiStyle.dp(4F);
        rootLayout.addView(positionText, posParams);

        topDivider = new View(this);
        bottomDivider = new View(this);
        View[] dividers = {topDivider, bottomDivider};
        int k = 0;
        while (k < dividers.length) {
            View divider = dividers[k];
            divider.setAlpha(0F);
            // Gravity 48 is TOP and 80 is BOTTOM.
            int gravity = (divider == topDivider) ? 48 : 80;
            rootLayout.addView(divider, new FrameLayout.LayoutParams(-1, UiStyle.dp(10F), gravity));
            k++;
        }

        tempoBadge = UiStyle.createTextView(this, "", 18F, -27392, 2);
        tempoBadge.setFontFeatureSettings("tnum");
        tempoBadge.setGravity(Gravity.CENTER);
        tempoBadge.setMinWidth(UiStyle.dp(92F));
        tempoBadge.setPadding(UiStyle.dp(12F), 0, UiStyle.dp(12F), 0);
        tempoBadge.setOnClickListener(new ScoreClickListener(this, 4));
        UiStyle.setPressFeedback(tempoBadge);
        // Gravity 83 is BOTTOM | LEFT, matching placeBottomLeft.
        FrameLayout.LayoutParams badgeParams = new FrameLayout.LayoutParams(-2, UiStyle.dp(44F), 83);
        badgeParams.leftMargin = UiStyle.dp(UiStyle.landscapeMode ? 12F : 22F);
        badgeParams.bottomMargin = UiStyle.dp(UiStyle.landscapeMode ? 16F : 22F);
        rootLayout.addView(tempoBadge, badgeParams);

        metronomeButton = new ImageView(this);
        metronomeButton.setScaleType(ImageView.ScaleType.CENTER);
        metronomeButton.setBackground(UiStyle.createStrokedBackground(
                UiStyle.withAlpha(16777215, 0.85F), 22F, -27392, 1.5F));
        metronomeButton.setContentDescription("节拍器静音");
        metronomeButton.setVisibility(View.GONE);
        metronomeButton.setOnClickListener(new ScoreClickListener(this, 5));
        UiStyle.setPressFeedback(metronomeButton);
        rootLayout.addView(metronomeButton, new FrameLayout.LayoutParams(UiStyle.dp(44F), UiStyle.dp(44F), 83));

        addButton = UiStyle.createTextView(this, "＋", 30F, -1, 2);
        addButton.setGravity(Gravity.CENTER);
        addButton.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(-27392, 0.92F), 23F));
        addButton.setVisibility(View.GONE);
        addButton.setOnClickListener(new ScoreClickListener(this, 6));
        UiStyle.setPressFeedback(addButton);
        FrameLayout.LayoutParams addParams = new FrameLayout.LayoutParams(UiStyle.dp(46F), UiStyle.dp(46F), 8388661);
        addParams.topMargin = UiStyle.dp(8F);
        addParams.rightMargin = UiStyle.dp(10F);
        rootLayout.addView(addButton, addParams);

        saveButton = UiStyle.createTextView(this, "  存进谱库  ", 16F, -1, 2);
        saveButton.setGravity(Gravity.CENTER);
        saveButton.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(-16745729, 0.92F), 23F));
        saveButton.setVisibility(View.GONE);
        saveButton.setOnClickListener(new ScoreClickListener(this, 1));
        UiStyle.setPressFeedback(saveButton);
        FrameLayout.LayoutParams saveParams = new FrameLayout.LayoutParams(-2, UiStyle.dp(46F), 8388661);
        saveParams.topMargin = UiStyle.dp(8F);
        saveParams.rightMargin = UiStyle.dp(66F);
        rootLayout.addView(saveButton, saveParams);

        statusButton = UiStyle.createTextView(this, "待命", UiStyle.landscapeMode ? 22F : 30F, -1, 2);
        statusButton.setMaxLines(1);
        statusButton.setGravity(Gravity.CENTER);
        statusButton.setVisibility(View.GONE);
        statusButton.setOnClickListener(new ScoreClickListener(this, 2));
        UiStyle.setPressFeedback(statusButton);
        rootLayout.addView(statusButton, new FrameLayout.LayoutParams(UiStyle.dp(240F), UiStyle.dp(80F), 83));

        minusButton = makeSideButton(-1, "−");
        plusButton = makeSideButton(1, "＋");

        repositionButton = UiStyle.createTextView(this, "改位置", UiStyle.landscapeMode ? 17F : 22F, -1, 2);
        repositionButton.setMaxLines(1);
        repositionButton.setGravity(Gravity.CENTER);
        repositionButton.setVisibility(View.GONE);
        repositionButton.setOnClickListener(new ScoreClickListener(this, 3));
        UiStyle.setPressFeedback(repositionButton);
        rootLayout.addView(repositionButton, new FrameLayout.LayoutParams(UiStyle.dp(110F), UiStyle.dp(80F), 83));

        tempoToast = UiStyle.createTextView(this, "", 14F, -1, 1);
        tempoToast.setGravity(Gravity.CENTER);
        tempoToast.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(-16745729, 0.9F), 12F));
        tempoToast.setAlpha(0.6F);
        tempoToast.setVisibility(View.GONE);
        rootLayout.addView(tempoToast, new FrameLayout.LayoutParams(-2, UiStyle.dp(30F), 81));

        messageView = UiStyle.createTextView(this, "", 17F, -1, 1);
        messageView.setGravity(Gravity.CENTER);
        messageView.setBackground(UiStyle.createRoundedBackground(-1207959552, 12F));
        messageView.setPadding(UiStyle.dp(16F), UiStyle.dp(10F), UiStyle.dp(16F), UiStyle.dp(10F));
        messageView.setAlpha(0F);
        rootLayout.addView(messageView, new FrameLayout.LayoutParams(-2, -2, 49));

        ScoreOverlayView root = rootLayout;
        UiScale.initScale(this);
        TransposeButton bar = new TransposeButton(this, root);
        root.addView(bar);
        bar.updateLabel();
        bottomBar = bar;
        ((List) KeyboardPanel.getInstance(this).scrollView).add(new ScoreActivityTask(this, 13));

        gestureDetector = new GestureDetector(this, new ScoreGestureListener(this));
        scaleDetector = new ScaleGestureDetector(this, new ScoreScaleListener(this));

        focusSink = new View(this);
        focusSink.setFocusable(true);
        focusSink.setFocusableInTouchMode(true);
        rootLayout.addView(focusSink, new FrameLayout.LayoutParams(1, 1));
        focusSink.requestFocus();

        // Callbacks are wired after every view exists, since they may refresh the UI.
        Metronome metronome = tempo;
        metronome.callbackListener = new ScoreMenuHandler(this, 2);
        metronome.tickCallback = new ScoreActivityTask(this, 14);
        followCache.renderer = new ScoreActivityTask(this, 15);
        ScoreUtil.onPrefChanged = new ScoreActivityTask(this, 16);
        ScoreSession current = player;
        current.changeCallback = new ScoreActivityTask(this, 17);
        current.openCallback = new ScoreActivityTask(this, 18);
        current.host = new ScoreMenuHandler(this, 3);

        // Returns early while the root has no width; the first real draw comes later.
        refreshSong();
        handleIntent(getIntent());
        getIntent();
    }

    @Override
    public final boolean onKeyDown(int keyCode, KeyEvent event) {
        if (getCurrentFocus() instanceof EditText) {
            return super.onKeyDown(keyCode, event);
        }
        int dir = keyDirection(keyCode);
        if (dir == 0) {
            return super.onKeyDown(keyCode, event);
        }
        // Repeats are ignored so a held key or pedal moves one page.
        if (event.getRepeatCount() > 0) {
            return true;
        }
        if (inputOverlay != null) {
            return true;
        }
        // During a start pick any direction key starts the music at once without a lead-in.
        if (standby && (waitingStart || selectedStart)) {
            endStandby(0.0, false);
            return true;
        }
        stepPage(dir);
        return true;
    }

    @Override
    public final void onNewIntent(Intent intent) {
        super.onNewIntent(intent);
        setIntent(intent);
        handleIntent(intent);
    }

    @Override
    public final void onResume() {
        super.onResume();
        hideSystemUi();
        ShopLicense.init(this);
        if (ShopLicense.isUsable()) {
            // Ten minutes (600000 ms) after the trial end the worker is started once per process.
            if (System.currentTimeMillis() - ShopLicense.trialEnd > 600000L && !ShopLicense.ready) {
                ActivityActionTask onReady = new ActivityActionTask(this, 5);
                ShopLicense.ready = true;
                DelayedAction2 worker = new DelayedAction2(onReady, 5);
                ShopLicense.worker.execute(worker);
            }
        } else {
            ShopLicense.showShopOverlay(this);
        }
        if (resumed) {
            PdfLibrary.instance.reload();
        }
        resumed = true;
        ModelHolder holder = ScoreUtil.scoreSaver;
        if (holder != null) {
            ClipboardImportHint hint = holder.model;
            hint.attach();
            ScoreActivity host = hint.activity;
            // The clipboard hint runs 400 ms after resume, only when the window has focus.
            if (host.hasWindowFocus()) {
                Handler handler = host.uiHandler;
                ClipboardCheckTask task = hint.showRunnable;
                handler.removeCallbacks(task);
                handler.postDelayed(task, 400L);
            }
        }
    }

    @Override
    public final void onWindowFocusChanged(boolean hasFocus) {
        super.onWindowFocusChanged(hasFocus);
        if (hasFocus) {
            hideSystemUi();
        }
    }

    public final void prepareScore(String path) {
        // While not following, loads the page boxes for hit testing and start picking; an uncached
        // score gets an empty list.
        if (!following && (!path.equals(followPath) || followPages.isEmpty())) {
            ScoreGroup group = followCache.loadBars(path);
            ArrayList entries = (group == null) ? new ArrayList() : group.entries;
            followPages = entries;
            followPath = path;
        }
    }

    public final void adjustTempo(int delta) {
        if (tempo.bpm == null) {
            showStartPrompt(false);
            return;
        }
        UiStyle.performHaptic(rootLayout, false);
        // Position is computed with the old tempo before setManualBpm changes it.
        double[] useBeat = beatsForTempo(tempo.bpm.intValue() + delta);
        Metronome metronome = tempo;
        metronome.setManualBpm(metronome.bpm.intValue() + delta);
        if (following && !standby && ScoreUtil.isMetro2On()) {
            if (useBeat != null) {
                // The metronome restarts aligned to the next beat when re-anchoring worked.
                tempo.startWithSubdivision(true, useBeat[0], (int) useBeat[1]);
            } else {
                tempo.start(true);
            }
        }
        refreshUi();
        refreshTempoBadge();
    }

    public final Bitmap pageBitmap(int page, String path) {
        return PdfPageRenderer.renderPage(scoreFile(path), page, rootLayout.getWidth(), pageHeight());
    }

    public final int pageHeight() {
        int height = rootLayout.getHeight() - bottomInset;
        return Math.max(1, height);
    }

    public final void pickFiles() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT");
        intent.addCategory("android.intent.category.OPENABLE");
        intent.setType("*/*");
        intent.putExtra("android.intent.extra.MIME_TYPES", new String[]{"application/pdf", "image/*"});
        intent.putExtra("android.intent.extra.ALLOW_MULTIPLE", true);
        try {
            startActivityForResult(intent, 71);
        } catch (Throwable e) {
            showToast("这台设备没有文件选择器");
        }
    }

    public final void pickFolder() {
        Intent intent = new Intent("android.intent.action.OPEN_DOCUMENT_TREE");
        // Flag 65 is read permission (1) plus persistable permission (64).
        intent.addFlags(65);
        try {
            startActivityForResult(intent, 72);
        } catch (Throwable e) {
            showToast("这台设备没有文件选择器");
        }
    }

    /** Finds the follow step for the measure nearest a point on a page, preferring steps close to the current one. */
    public final int[] findStep(int page, PointF point) {
        int[] result = null;
        if (page >= 0 && page < followPages.size()) {
            ArrayList boxes = (ArrayList) followPages.get(page);
            int bestStep = -1;
            float bestDistance = Float.MAX_VALUE;
            int bestBox = -1;
            for (int i = 0; i < boxes.size(); i++) {
                SelectionBox box = (SelectionBox) boxes.get(i);
                RectF bounds = box.bounds;
                float x = point.x;
                // A box counts when the point is within its width (±0.01) and it is not an
                // excluded box without an alias.
                if (!(x < bounds.left - 0.01F) && !(x > bounds.right + 0.01F) && (!box.selected || box.index >= 0)) {
                    float y = point.y;
                    float distance;
                    if (y < bounds.top) {
                        // Vertical distance counts 0.8 above the box and 1.2 below it.
                        distance = (bounds.top - y) * 0.8F;
                    } else if (y > bounds.bottom) {
                        distance = (y - bounds.bottom) * 1.2F;
                    } else {
                        distance = 0F;
                    }
                    if (distance < bestDistance) {
                        bestBox = i;
                        bestDistance = distance;
                    }
                }
            }
            // Points farther than 2.5 box heights from the nearest box hit nothing.
            if (bestBox >= 0 && !(bestDistance >= ((SelectionBox) boxes.get(bestBox)).bounds.height() * 2.5F)) {
                SelectionBox chosen = (SelectionBox) boxes.get(bestBox);
                // A selected box with an index stands for another box, and the step search uses
                // that box.
                if (chosen.selected && chosen.index >= 0 && chosen.index < boxes.size()) {
                    bestBox = chosen.index;
                }
                Integer currentIndex = currentBeatIndex();
                int now = currentIndex == null ? 0 : currentIndex;
                for (int i = 0; i < followSteps.size(); i++) {
                    int[] step = (int[]) followSteps.get(i);
                    if (step[0] == page && step[1] == bestBox) {
                        if (bestStep >= 0) {
                            int distance = i - now;
                            int bestDist = bestStep - now;
                            // Among steps for this box, the one nearest the current step wins;
                            // ties go to the later step. Example: now 5, steps 3 and 7: 7.
                            if (Math.abs(distance) >= Math.abs(bestDist) && (Math.abs(distance) != Math.abs(bestDist) || i <= bestStep)) {
                                continue;
                            }
                        }
                        bestStep = i;
                    }
                }
                if (bestStep >= 0) {
                    result = new int[]{bestStep, bestBox};
                }
            }
        }
        return result;
    }

    /** Moves the follow cursor to a step and goes on following from there at once. */
    public final void jumpToBeat(int step) {
        baseStep = step;
        // The clock starts at once, with no lead-in.
        nextBeatTime = nowSeconds();
        if (ScoreUtil.isMetro2On()) {
            tempo.start(true);
        }
        updateFollow();
    }

    public final void selectStart(int step) {
        standby = true;
        waitingStart = false;
        selectedStart = true;
        baseStep = step;
        // Parks the clock far in the future until the start.
        nextBeatTime = nowSeconds() + 1E06;
        if (ScoreUtil.isMetro2On()) {
            tempo.stop();
        }
        refreshUi();
        updateFollow();
    }

    public final void refreshSong() {
        if (rootLayout.getWidth() == 0) {
            return;
        }
        ScoreSession session = player;
        int turn = session.scrollDirection;
        // The turn direction is read and reset so one navigation animates one turn.
        session.scrollDirection = 0;
        SongEntry active = session.activeSong();
        boolean onlyIncoming = UiStyle.prefs.getBoolean("hideTempPlus", false);
        ScoreSession current = player;
        addButton.setVisibility(current.tempSong != null && (!onlyIncoming || current.isIncoming()) ? 0 : 8);
        if (!player.isIncoming()) {
            saveButton.setVisibility(View.GONE);
        }
        if (active == null) {
            showHint("乐手看谱器\n\n点屏幕中间：搜谱、打开歌单");
            return;
        }
        String activeKey = active.title + "|" + active.singer;
        // While following the same song, the current path is kept.
        String path = following && activeKey.equals(lastKey) ? currentPath : null;
        if (path == null) {
            path = player.resolveLocalId(active);
        }
        // When resolution fails but the song is unchanged and the old file exists, that file is
        // kept.
        if (path == null && activeKey.equals(lastKey)) {
            String previous = currentPath;
            if (previous != null && player.hasPdf(previous)) {
                path = currentPath;
            }
        }
        if (path == null) {
            String prefix = (player.tempSong == null)
                    ? (player.listIndex + 1 + "、") : "";
            // Playlist songs show their 1-based list position before the title.
            showHint(prefix + active.title + "\n这份谱的文件找不到了\n（可以在「全部谱子」里重新找到它再加进歌单）");
            return;
        }
        lastKey = activeKey;
        currentPath = path;

        KeyboardPanel lib = KeyboardPanel.getInstance(this);
        String noteHint = active.key;
        String p = (noteHint == null || noteHint.isEmpty()) ? null : active.key;
        lib.container = p;
        int levelStart = Integer.MIN_VALUE;
        // The key is parsed only when the song changes.
        if (activeKey != null && !activeKey.equals((String) lib.onClose)) {
            lib.onClose = activeKey;
            if (p != null) {
                String trimmed = p.trim();
                int noteIndex = -1;
                for (int i = 0; i < trimmed.length(); i++) {
                    // The note is the first capital A–G; otherwise a lower-case letter, where a
                    // "b" followed by another note letter is a flat sign.
                    if ("ABCDEFG".indexOf(trimmed.charAt(i)) >= 0) {
                        noteIndex = i;
                        break;
                    }
                }
                if (noteIndex < 0) {
                    for (int i = 0; i < trimmed.length(); i++) {
                        char ch = trimmed.charAt(i);
                        if ("abcdefg".indexOf(ch) >= 0) {
                            if (ch == 'b') {
                                boolean laterIsNote = false;
                                for (int j = i + 1; j < trimmed.length(); j++) {
                                    if ("abcdefg".indexOf(trimmed.charAt(j)) >= 0) {
                                        laterIsNote = true;
                                        break;
                                    }
                                }
                                // A "b" followed by another note letter is a flat sign
                                if (laterIsNote) {
                                    continue;
                                }
                            }
                            noteIndex = i;
                            break;
                        }
                    }
                }
                if (noteIndex >= 0) {
                    // Semitones from C: A 9, B 11, C 0, D 2, E 4, F 5, G 7. Accidentals come from
                    // text before the note and one character after, the last one winning. Example:
                    // "F#" gives 6, "bE" gives 3.
                    int base = new int[]{9, 11, 0, 2, 4, 5, 7}[Character.toUpperCase(trimmed.charAt(noteIndex)) - 65];
                    String acc = trimmed.substring(0, noteIndex) +
                            (noteIndex + 1 < trimmed.length() ? trimmed.substring(noteIndex + 1, noteIndex + 2) : "");
                    int offset = 0;
                    for (int i = 0; i < acc.length(); i++) {
                        char ch = acc.charAt(i);
                        if ("#♯升".indexOf(ch) >= 0) {
                            offset = 1;
                        } else if ("b♭降".indexOf(ch) >= 0) {
                            offset = -1;
                        }
                    }
                    levelStart = MidiUtil.NOTE_OFFSETS[(base + offset + 12) % 12];
                }
            }
            boolean autoKey = ((Context) lib.window).getSharedPreferences("pujia", 0)
                    .getBoolean("autoKey2", false);
            // With auto-key on, a level that differs from the current one is set; otherwise the
            // listeners run.
            if (autoKey && levelStart != Integer.MIN_VALUE && levelStart != ((ProgramSender) lib.currentGroup).transpose) {
                lib.setLevel(levelStart);
            } else {
                ArrayList listeners = new ArrayList<>((List) lib.scrollView);
                Iterator it = listeners.iterator();
                while (it.hasNext()) {
                    Runnable r = (Runnable) it.next();
                    r.run();
                }
            }
        } else {
            ArrayList listeners = new ArrayList<>((List) lib.scrollView);
            Iterator it = listeners.iterator();
            while (it.hasNext()) {
                Runnable r = (Runnable) it.next();
                r.run();
            }
        }
        Metronome m = tempo;
        String title = active.title;
        String key = ScoreUtil.normalizeTitle(title.replace("（点歌）", ""));
        if (!key.equals(m.manualKey) || !path.equals(m.hint)) {
            // The metronome stops only when the song changes, not on a path change alone.
            if (!key.equals(m.manualKey)) {
                m.stop();
            }
            m.manualKey = key;
            m.hint = path;
            // A pending tempo for this path is applied and its key recorded as done.
            Object[] pending = (Object[]) m.pendingMap.remove(path);
            if (pending != null) {
                m.setManualBpm((Integer) pending[0]);
                String doneKey = (String) pending[1];
                try {
                    JSONArray done = new JSONArray(UiStyle.prefs.getString("bpmRemoteDone", "[]"));
                    done.put(doneKey);
                    UiStyle.prefs.edit().putString("bpmRemoteDone", done.toString()).apply();
                } catch (Exception ignored) {
                }
            } else {
                // Tempo source order: pending, manual, detected, none.
                JSONObject map = Metronome.loadManualBpm();
                if (map.has(key)) {
                    m.bpm = map.optInt(key);
                    m.bpmSource = "手动设的";
                    m.fireCallback();
                } else {
                    ConcurrentHashMap detectedMap = Metronome.beatCache;
                    // The detected-tempo cache is filled from preferences on first use.
                    if (detectedMap.isEmpty()) {
                        try {
                            JSONObject auto = new JSONObject(UiStyle.prefs.getString("tempoAuto", "{}"));
                            Iterator<String> keys = auto.keys();
                            while (keys.hasNext()) {
                                String autoKey = keys.next();
                                detectedMap.put(autoKey, auto.optInt(autoKey));
                            }
                        } catch (Throwable ignored) {
                        }
                    }
                    Integer detected = (Integer) detectedMap.get(path);
                    // Detected tempos outside 30–250 are ignored.
                    Integer detectedValid = (detected != null && detected >= 30 && detected <= 250) ? detected : null;
                    if (detectedValid != null) {
                        m.bpm = detectedValid;
                        m.bpmSource = "谱上写的";
                        m.fireCallback();
                    } else {
                        m.bpm = null;
                        m.bpmSource = "还没设速度";
                        m.fireCallback();
                    }
                }
            }
        }
        followCache.beatsPerBar = Math.max(1, tempo.beats);
        uiHandler.removeCallbacks(reloadTask);
        // A reload is scheduled only when bars are missing and no load for this path is running.
        if (ScoreUtil.isFollowOn() &&
                followCache.loadBars(path) == null &&
                !path.equals(followCache.loadingKey)) {
            uiHandler.postDelayed(reloadTask, 1200L);
        }
        refreshTempoBadge();

        int total = Math.max(1, PdfPageRenderer.getPageCount(scoreFile(path)));
        int page = Math.min(player.currentPage(), total - 1);
        String zoomKey = path + "#" + page;
        // Zoom resets when the page changes.
        if (!zoomKey.equals(lastRenderKey)) {
            lastRenderKey = zoomKey;
            setZoom(1F, 0F, 0F, false);
        }
        String pageKey = path + "#" + page;
        if (!pageKey.equals(lastPageKey)) {
            lastPageKey = pageKey;
            // A page change with a different song stops the run.
            if (following && !activeKey.equals(lastSongKey)) {
                stopFollow();
            }
            if (!following && waitingStart && !path.equals(pendingPath)) {
                waitingStart = false;
                selectedStart = false;
            }
            lastSongKey = activeKey;
            // A user page change during a run re-anchors to the first step on the new page at or
            // after the current step, else the first on that page.
            if (following && !scrollPending && followPanel.getVisibility() != 0 && (!standby || !selectedStart)) {
                Integer beatIdx = currentBeatIndex();
                int from = (beatIdx != null) ? beatIdx : 0;
                int startShown = -1;
                for (int i = 0; i < followSteps.size(); i++) {
                    if (i >= from && ((int[]) followSteps.get(i))[0] == page) {
                        startShown = i;
                        break;
                    }
                }
                if (startShown < 0) {
                    for (int i = 0; i < followSteps.size(); i++) {
                        if (((int[]) followSteps.get(i))[0] == page) {
                            startShown = i;
                            break;
                        }
                    }
                }
                if (startShown >= 0) {
                    baseStep = startShown;
                    nextBeatTime = nowSeconds();
                }
            }
            // Cleared on every page change so only the follow-driven turn is skipped.
            scrollPending = false;
        }
        prepareScore(path);

        KeyState stamp = buildStamp();
        String footer = (player.tempSong != null)
                ? ("临时  " + active.title + "  " + (page + 1) + "/" + total)
                : ((player.listIndex + 1) + "/" + player.currentList().songs.size()
                + "  " + active.title + "  " + (page + 1) + "/" + total);
        if (followActive()) {
            pageView.setVisibility(View.GONE);
            hintText.setVisibility(View.GONE);
            boolean showing = followPanel.getVisibility() != 0;
            followPanel.setVisibility(View.VISIBLE);
            boolean fill = ScoreUtil.getViewMode() != 1
                    && (!UiStyle.landscapeMode || rootLayout.getWidth() <= rootLayout.getHeight());
            // Cropping applies only when pages are not fitted one per screen.
            boolean crop = ScoreUtil.getBoolPref("viewCrop2", false) && !fill;
            String keyStr = new StringBuilder().append(path).append("#").append(rootLayout.getWidth()).append("x")
                    .append(rootLayout.getHeight()).append("#").append(crop).append("#").append(fill).append("#")
                    .append(stamp == null ? "" : stamp.serialize()).toString();
            boolean keyChanged = !keyStr.equals(followPanel.keyPrefix);
            if (keyChanged) {
                ArrayList bitmaps = new ArrayList<>();
                // Every page is rendered at the root width with height 0 passed to the renderer.
                for (int i = 0; i < total; i++) {
                    bitmaps.add(annotatePage(PdfPageRenderer.renderPage(scoreFile(path), i, rootLayout.getWidth(), 0),
                            path, i, total, stamp, false));
                }
                PageScrollView sv = followPanel;
                sv.fallbackWidth = rootLayout.getWidth();
                sv.fallbackHeight = rootLayout.getHeight();
                float rw = sv.viewportWidth();
                float rh = sv.viewportHeight();
                boolean reuse = keyStr.equals(sv.keyPrefix);
                ArrayList bounds = sv.pageBounds;
                if (!reuse || bounds.isEmpty() || !fill && ((RectF) bounds.get(0)).width() != rw) {
                    sv.keyPrefix = keyStr;
                    sv.fullWidthRows = fill;
                    ArrayList pics = sv.pageBitmaps;
                    pics.clear();
                    bounds.clear();
                    ArrayList ranges = sv.pageRanges;
                    ranges.clear();
                    float gap = UiStyle.density * 6F;
                    float y = 0F;
                    float h = 0F;
                    for (Bitmap pic : (ArrayList<Bitmap>) bitmaps) {
                        float[] range;
                        if (crop && !fill && pic != null) {
                            // Trim blank margins above and below the notation
                            int sh = Math.max(1, pic.getHeight() * 200 / Math.max(1, pic.getWidth()));
                            Bitmap thumb = Bitmap.createScaledBitmap(pic, 200, sh, true);
                            int[] pix = new int[sh * 200];
                            thumb.getPixels(pix, 0, 200, 0, 0, 200, sh);
                            int top = -1;
                            for (int r = 0; r < sh && top < 0; r++) {
                                if (PageScrollView.rowHasInk(pix, r)) {
                                    top = r;
                                }
                            }
                            int bot = -1;
                            for (int r = sh - 1; r >= 0 && bot < 0; r--) {
                                if (PageScrollView.rowHasInk(pix, r)) {
                                    bot = r;
                                }
                            }
                            if (top >= 0 && bot > top) {
                                float fh = sh;
                                float pad = 0.012F * fh;
                                range = new float[]{Math.max(0F, top - pad) / fh, Math.min(fh, bot + 1 + pad) / fh};
                            } else {
                                range = new float[]{0F, 1F};
                            }
                        } else {
                            range = new float[]{0F, 1F};
                        }
                        ranges.add(range);
                        pics.add(pic);
                        float ch;
                        if (pic == null) {
                            // A page that failed to render assumes an aspect of 1.414.
                            ch = 1.414F;
                        } else {
                            float ih = pic.getHeight();
                            ch = (range[1] - range[0]) * ih / Math.max(1, pic.getWidth());
                        }
                        // Fill mode fits each page within the viewport; otherwise pages span the
                        // full width.
                        float scale = fill ? Math.min(rw, rh / ch) : rw;
                        h = Math.round(ch * scale);
                        if (fill && bounds.isEmpty()) {
                            // The first page is centred vertically in fill mode.
                            y = Math.max(0F, (rh - h) / 2F);
                        }
                        RectF place = new RectF((rw - scale) / 2F, y, (scale + rw) / 2F, y + h);
                        bounds.add(place);
                        y = place.bottom + gap;
                    }
                    // Content is at least one viewport high; fill mode adds bottom space to match
                    // the centred top.
                    sv.contentHeight = Math.max(y - gap + (fill ? Math.max(0F, (rh - h) / 2F) : 0F), rh);
                    // The strip is grey behind full-width pages, white in fill mode.
                    sv.setBackgroundColor(fill ? -1 : Color.rgb(217, 217, 217));
                    sv.scrollOffset = Math.min(Math.max(0F, sv.scrollOffset), sv.maxScrollOffset());
                    sv.invalidate();
                }
            }
            if (!showing && !keyChanged) {
                if (!suppressScrollSync && !following) {
                    PageScrollView sv = followPanel;
                    float off = sv.scrollOffset;
                    // The strip scrolls only when the page 30% down the view differs from the
                    // player's page.
                    if (sv.pageIndexAt(sv.viewportHeight() * 0.3F + off) != page) {
                        followPanel.scrollToPage(page, true);
                    }
                }
            } else {
                followPanel.scrollToPage(page, false);
            }
            suppressScrollSync = false;
            lastFooter = "";
            bringFrontOverlays();
            layoutOverlays();
            positionText.setText(footer);
            return;
        }
        boolean wasHidden = pageView.getVisibility() != 0;
        if (followPanel.getVisibility() == 0) {
            followPanel.setVisibility(View.GONE);
            lastFooter = "";
            wasHidden = true;
        }
        pageView.setVisibility(View.VISIBLE);
        hintText.setVisibility(View.GONE);
        if (wasHidden) {
            layoutOverlays();
        }
        String footerKey = new StringBuilder().append(path).append("#").append(page).append("#")
                .append(stamp == null ? "" : stamp.serialize())
                .append("#").append(bottomOffset()).append("#").append(bottomInset).toString();
        if (!footerKey.equals(lastFooter)) {
            // Animates only with a turn direction, a visible view, an earlier page and no skip.
            boolean canAnimate = turn != 0 && !wasHidden && !lastFooter.isEmpty() && !skipFade;
            PageCurlView view = pageView;
            view.highlightRect = null;
            view.focusRect = null;
            Bitmap pic = annotatePage(pageBitmap(page, path), path, page, total, stamp, true);
            if (!canAnimate) {
                turn = 0;
            }
            float dur = UiStyle.prefs.getFloat("curlDur", 0F);
            // Turn duration comes from a preference, else 0.18 s.
            long millis = (long) ((dur > 0F ? dur : 0.18) * 1000.0);
            // Nothing changes while the user is dragging a turn.
            if (!view.animating) {
                ValueAnimator animator = view.transitionAnimator;
                if (animator != null) {
                    animator.cancel();
                    view.transitionAnimator = null;
                }
                Bitmap shown;
                if (turn != 0 && (shown = view.currentBitmap) != null && pic != null && pic != shown && view.getWidth() > 0) {
                    Bitmap old = view.currentBitmap;
                    view.currentBitmap = pic;
                    view.setTransition(turn > 0 ? old : pic, turn <= 0 ? old : pic, turn);
                    view.startTransition(turn > 0 ? 1F : 0F, millis, null);
                } else {
                    view.currentBitmap = pic;
                    view.transitionType = 0;
                    view.invalidate();
                }
            }
            lastFooter = footerKey;
        }
        skipFade = false;
        positionText.setText(footer);
        int targetWidth = rootLayout.getWidth();
        int targetHeight = pageHeight();
        ArrayList tasks = new ArrayList<>();
        SongEntry selected = player.activeSong();
        if (selected != null) {
            String localPath = player.resolveLocalId(selected) != null ?
                    player.resolveLocalId(selected) : currentPath;
            if (localPath != null) {
                int totalPages = PdfPageRenderer.getPageCount(scoreFile(localPath));
                int currentPage = player.currentPage();
                // Prefetches the next page (or the next song's first page) and the previous page
                // (or the previous song's last page).
                if (currentPage + 1 < totalPages) {
                    tasks.add(new Object[]{localPath, Integer.valueOf(currentPage + 1)});
                } else if (player.tempSong == null &&
                        (player.listIndex + 1 < player.currentList().songs.size())) {
                    SongEntry next = (SongEntry) player.currentList().songs.get(player.listIndex + 1);
                    String nextPath = player.resolveLocalId(next);
                    if (nextPath != null) {
                        tasks.add(new Object[]{nextPath, Integer.valueOf(0)});
                    }
                }
                if (currentPage > 0) {
                    tasks.add(new Object[]{localPath, Integer.valueOf(currentPage - 1)});
                } else if (player.tempSong == null && player.listIndex > 0) {
                    SongEntry prev = (SongEntry) player.currentList().songs.get(player.listIndex - 1);
                    String prevPath = player.resolveLocalId(prev);
                    if (prevPath != null) {
                        tasks.add(new Object[]{prevPath, Integer.valueOf(Math.max(0, PdfPageRenderer.getPageCount(scoreFile(prevPath)) - 1))});
                    }
                }
                CallbackTask task = new CallbackTask(this, tasks, targetWidth, targetHeight, 2);
                executor.submit(task);
            }
        }
        bringFrontOverlays();
    }
}

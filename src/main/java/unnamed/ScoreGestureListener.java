/*
 * Turns touch gestures on the score screen into actions on ScoreActivity. Scroll pans only when
 * zoomed in, and fling turns pages only when not. A single tap is checked in priority order: close
 * the menu, move the follow cursor to a tapped note, turn the page at the edges or off the score,
 * then use left, right and centre tap zones. pageHit returns a page index and a point in 0–1 page
 * coordinates, and findStep maps that to a step and a measure index. Every decision reads and
 * writes the activity's public follow state.
 */
package unnamed;

import android.graphics.PointF;
import android.graphics.RectF;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class ScoreGestureListener extends GestureDetector.SimpleOnGestureListener {
    public final ScoreActivity ui;

    /** @param main 所属乐谱界面  */
    public ScoreGestureListener(ScoreActivity main) { ui = main; }

    @Override
    public boolean onScroll(MotionEvent start, MotionEvent now, float dx, float dy) {
        ScoreActivity o = ui;
        // Zoom counts as in only above 1.01, which tolerates rounding near 1. Returning false
        // leaves the gesture unhandled.
        if (o.followPanel.getVisibility() == View.VISIBLE || o.pageView.zoom <= 1.01f || o.swipeBlocked) return false;
        ScoreActivity a = o;
        PageCurlView p = a.pageView;
        // Scroll distances are the old position minus the new one, so subtracting them moves the
        // content along with the finger.
        a.setZoom(p.zoom, p.offsetX - dx, p.offsetY - dy, false);
        return true;
    }

    @Override
    public boolean onFling(MotionEvent start, MotionEvent end, float vx, float vy) {
        ScoreActivity o = ui;
        // The zoom test is the opposite of onScroll's, so a drag either pans or flings, never
        // both. start is checked because it can be null.
        if (start == null || o.swipeBlocked || o.songPanel != null || o.followPanel.getVisibility() == View.VISIBLE || o.pageView.zoom > 1.01f) return false;
        float dx = end.getX() - start.getX(), dy = end.getY() - start.getY();
        // The swipe must travel at least 40 dp along its longer axis; at density 2.0 a 70-pixel
        // fling is ignored.
        if (Math.max((float) Math.abs(dx), (float) Math.abs(dy)) < UiStyle.density * 40.0f) return false;
        o.closeMenu();
        // These are the same standby and follow guards that single tap uses, applied only when
        // pick-measure mode is off.
        if (!ScoreUtil.isPickMeasure3On()) {
            ScoreActivity score = o;
            if (score.standby && (score.waitingStart || score.selectedStart)) return false;
            if (score.following && !score.standby && score.currentPath != null && score.currentPath.equals(o.lastLoadedKey)) return false;
        }
        // The larger axis decides: leftward or upward means next page. Example: dx = -120 and dy =
        // 30 gives next.
        boolean next = Math.abs(dx) > Math.abs(dy) ? dx < 0 : dy < 0;
        if (next) o.player.nextPage();
        else o.player.previousPage();
        return true;
    }

    @Override
    public boolean onSingleTapUp(MotionEvent e) {
        ScoreActivity o = ui;
        // Blocked taps are consumed rather than passed on.
        if (o.swipeBlocked) return true;
        float x = e.getX(), y = e.getY();
        if (o.songPanel != null || o.inputOverlay != null) return true;

        // 菜单打开时: 先收起菜单; 点在中间一栏则吞掉这次点击
        if (o.menuPopup != null) {
            // frac is the tap's share of the root width. Taps in the middle 30–70% only close the
            // menu, while side taps close it and then go on to the page logic below.
            float frac = x / o.rootLayout.getWidth();
            o.closeMenu();
            if (frac >= 0.3f && frac <= 0.7f) return true;
        }

        // 跟随定位: 点中音符即把游标移过去
        if (o.repositionMode && o.following) {
            // Reposition mode is one-shot: it is cleared before the hit test, so a miss also ends
            // it.
            o.repositionMode = false;
            Object[] rg = o.pageHit(x, y);
            int[] hit = rg == null ? null : o.findStep((Integer) rg[0], (PointF) rg[1]);
            if (hit != null) {
                if (o.standby) {          // 待机态: 把游标对准点中的音符
                    o.baseStep = hit[0];
                    // Pushing the next beat about a million seconds ahead keeps it far beyond any
                    // realistic wait while in standby.
                    o.nextBeatTime = ScoreActivity.nowSeconds() + 1e6;
                    o.waitingStart = false; o.selectedStart = true;
                    o.updateFollow();
                } else o.jumpToBeat(hit[0]);           // 跟随中: 直接跳过去
                UiStyle.performHaptic(o.rootLayout, false);
            }
            o.refreshUi();
        } else if (o.following && ScoreUtil.isPickMeasure3On()) {
            Object[] rg = o.pageHit(x, y);
            int[] hit = rg == null ? null : o.findStep((Integer) rg[0], (PointF) rg[1]);
            if (hit != null) {
                UiStyle.performHaptic(o.rootLayout, false);
                if (o.standby) {     // 待机态: 对准点中的音符
                    o.baseStep = hit[0];
                    o.nextBeatTime = ScoreActivity.nowSeconds() + 1e6;
                    o.waitingStart = false; o.selectedStart = true;
                    o.refreshUi();
                    o.updateFollow();
                } else o.jumpToBeat(hit[0]);     // 跟随中: 直接跳过去
            }
        } else {
            if (!ScoreUtil.isPickMeasure3On()) {
                // 待机态(等开始 / 已选起点): 单点 = 开始
                if (o.standby && (o.waitingStart || o.selectedStart)) {
                    o.endStandby(0.0, true);
                    return true;
                }
                // 跟随中且谱未变: 单点不做处理
                if (o.following && !o.standby && o.currentPath != null && o.currentPath.equals(o.lastLoadedKey)) return true;
            }

            // 翻页: 点左右边角, 或点在谱面小节框之外时翻页; 中间一栏不翻
            boolean handled = false;
            if (o.songPanel == null) {
                float frac = x / o.rootLayout.getWidth();
                int delta;
                // The left half gives -1 and the right half +1; this is used only when the tap is
                // at an edge or off the score.
                if (frac < 0.50f) delta = -1;   // 左半屏上一页, 右半屏下一页
                else delta = 1;
                Object[] hr = o.pageHit(x, y);
                // Edges are the outer 12% on each side. The middle 30–70% never turns the page
                // here.
                boolean edge = frac < 0.12f || frac > 0.88f;
                boolean inBar = frac >= 0.30f && frac <= 0.70f;
                if (!inBar) {
                    boolean offScore;
                    if (hr != null) {
                        int page = (Integer) hr[0]; PointF pt = (PointF) hr[1];
                        offScore = false;
                        // 命中点须落在某个小节框内(含少许余量)才算点在谱面上
                        if (page < o.followPages.size() && !o.followPages.get(page).isEmpty()) {
                            offScore = true;
                            for (SelectionBox b : o.followPages.get(page)) {
                                RectF rb = b.bounds;
                                // The allowance is 0.005 sideways, 70% of the box height above and
                                // 25% below. Example: a box from 0.40 to 0.50 accepts y from 0.33
                                // to 0.525.
                                if (pt.x >= rb.left - 0.005f && pt.x <= rb.right + 0.005f && pt.y >= rb.top - rb.height() * 0.7f && pt.y <= rb.bottom + rb.height() * 0.25f) { offScore = false; break; }
                            }
                        }
                    } else offScore = o.followPanel.getVisibility() != View.VISIBLE;
                    // 点在页面范围之外也算谱面之外
                    if (o.followPanel.getVisibility() != View.VISIBLE && hr != null) {
                        PointF pt = (PointF) hr[1];
                        if (pt.x < 0 || pt.x > 1 || pt.y < 0 || pt.y > 1) offScore = true;
                    }
                    if (edge || offScore) { o.stepPage(delta > 0 ? 1 : -1); handled = true; }
                }
            }
            if (!handled) {
                if (o.following) {
                    // 点中音符: 游标移到该音符, 按点在小节框内的横向位置折算已过的时间
                    Object[] hr = o.pageHit(x, y);
                    if (hr != null) {
                        int pg = (Integer) hr[0]; PointF pt = (PointF) hr[1];
                        int[] hit = o.findStep(pg, pt);
                        if (hit != null) {
                            o.baseStep = hit[0];
                            double sec = ScoreActivity.nowSeconds();
                            int mi = hit[1];
                            if (o.tempo.bpm != null && pg < o.followPages.size() && mi < o.followPages.get(pg).size()) {
                                RectF rb = o.followPages.get(pg).get(mi).bounds;
                                // lw is the step's beat count: beats (at least 1) times the step's
                                // beats capped at 1, rounded, and at least 1. Example: 4 beats and
                                // a step value of 0.5 give 2.
                                int lw = Math.max(1, (int) Math.round(Math.max(1, o.tempo.beats) * (hit[0] < o.stepBeats.size() ? Math.min(1.0, o.stepBeats.get(hit[0])) : 1.0)));
                                double pos = rb.width() > 0 ? Math.min(0.999, Math.max(0f, (pt.x - rb.left) / rb.width())) : 0.0;
                                // Example: a tap 75% across the box with lw 2 gives (int) 1.5 = 1
                                // whole beat, which at 120 bpm is 0.5 s. The next beat time
                                // becomes now minus 0.5. Capping pos at 0.999 keeps this below lw.
                                double seekOffSec = (int) (pos * lw) * 60.0 / o.tempo.bpm.intValue();
                                sec -= seekOffSec;
                            }
                            o.nextBeatTime = sec;
                            // The metronome is restarted only when that setting is on.
                            if (ScoreUtil.isMetro2On()) o.tempo.start(true);
                            o.updateFollow();
                            return true;
                        }
                    }
                }
                float frac = x / o.rootLayout.getWidth();
                // With the follow panel open, the side zones first try to scroll the panel. Left
                // then falls back to the previous song in the list, but only without a temporary
                // song and when the list index is above 0. Right falls back to the next song.
                if (o.followPanel.getVisibility() == View.VISIBLE) {
                    // 跟随面板展开时: 左右两侧先交给面板, 面板不处理时再翻页
                    if (frac < 0.3f) {
                        boolean scrolled = o.followPanel.scrollByStep(-1);
                        if (!scrolled) {
                            if (o.player.tempSong == null) {
                                int page = o.player.listIndex;
                                if (page > 0) o.player.goToSong(page - 1, -1);
                            }
                        }
                    } else if (frac > 0.7f) {
                        boolean scrolled = o.followPanel.scrollByStep(1);
                        if (!scrolled) o.player.nextSong();
                    } else o.openMenu();
                } else if (frac < 0.3f) o.player.previousPage();
                else if (frac > 0.7f) o.player.nextPage();
                else o.openMenu();
            }
        }
        // Every tap that gets this far is consumed.
        return true;
    }
}

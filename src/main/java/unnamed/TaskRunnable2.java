/*
 * Runs one annotation-mode action on an AnnotationController, picked by n. Case 0 keeps the
 * controller in step with the player: it closes the controller when the song changes and clears
 * the undo history on a page change. Case 1 acts when a long press fires, and case 2 opens
 * annotation mode and places the tool rail. The remaining cases handle pen presets, text input,
 * undo, redo, exit and the eraser. Several cases read and write the controller's shared touch
 * fields, such as touchMode, editedItem and currentStroke.
 */
package unnamed;

import android.app.AlertDialog;
import android.app.Dialog;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.FrameLayout;

import cn.torrolix.yueshou.android.ScoreActivity;

/** 批注模式下的各个动作，按 n 选择执行哪一个 */
public final class TaskRunnable2 implements Runnable {
    public final AnnotationController owner;
    public final int n;

    public TaskRunnable2(AnnotationController owner, int n) { this.owner = owner; this.n = n; }

    @Override
    public final void run() {
        switch (n) {
            case 0: // 检查：曲子变了就关，同曲换了页就重置（翻页）
                if (!owner.active) break;
                ScoreActivity act = owner.activity;
                SongEntry s = act.player.activeSong();
                String key = s == null ? null : act.player.resolveLocalId(s);
                // A missing song gives a null key, which also closes the editor.
                if (key == null || !key.equals(owner.pageKey)) {
                    owner.close();
                } else {
                    int idx = act.player.currentPage();
                    if (idx != owner.pageIndex) {
                        owner.pageIndex = idx;
                        // Undo and redo history is cleared when the shown page changes. A non-zero
                        // touchMode becomes 7, the same value the long-press case sets.
                        owner.undoList.clear();
                        owner.redoList.clear();
                        owner.currentStroke = null;
                        if (owner.touchMode != 0) owner.touchMode = 7;
                    }
                }
                break;

            case 1: // 长按到时：删字或弹出轮盘
                // Skipped if the finger has moved or the mode has closed.
                if (!owner.active || owner.moved) break;
                if (owner.touchMode == 3 && owner.editedItem != null) { // 长按住的是字→删掉
                    ListPair pair = owner.loadCurrentPage();
                    // Removes the item only if that slot still holds the same object, so a list
                    // that has changed since the press is not edited at the wrong index.
                    if (owner.selectedIndex < pair.second.size()
                            && pair.second.get(owner.selectedIndex) == owner.editedItem) {
                        pair.second.remove(owner.selectedIndex);
                    }
                    owner.editedItem = null; owner.originalItem = null;
                    owner.pushUndo(owner.snapshot); // 记一步，撤销能回来
                    owner.saveToFile();
                    owner.showToast("删掉了（点「撤销」能恢复）");
                } else {
                    // Any other touchMode leaves the switch here, without the haptic feedback or
                    // the mode change below.
                    if (owner.touchMode != 1) break;
                    owner.currentStroke = null;
                    owner.invalidateCanvas();
                    float rawX = owner.touchDownX; float rawY = owner.touchDownY;
                    ScoreActivity a = owner.activity;
                    // Touch coordinates are relative to the page view. Adding its left and top
                    // gives positions in the page view's parent.
                    float screenX = rawX + a.pageView.getLeft(), screenY = rawY + a.pageView.getTop();
                    if (owner.railView != null) {
                        owner.dismissPopup();
                        int w = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        int h = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                        owner.railView.measure(w, h);
                        float railH = owner.railView.getMeasuredHeight();
                        float screenH = owner.overlay.getHeight();
                        float gap = 70f * UiStyle.density;
                        // Puts the rail's centre 70dp below the touch. At density 2, with the
                        // touch at y = 500 and a 100px rail, cy = 500 + 140 + 50 = 690. That is
                        // kept if it is under the overlay height minus 60px; otherwise it becomes
                        // 500 - 140 - 50 = 310.
                        float cy = screenY + gap + railH / 2f;
                        // 下方放不下就放到按点上方
                        if (!(cy < screenH - 30f * UiStyle.density)) cy = screenY - gap - railH / 2f;
                        owner.moveRail(screenX, cy, true);
                    }
                }
                UiStyle.performHaptic(owner.overlay, false);
                owner.touchMode = 7;
                break;

            case 2: // 按住后钉出工具条
                // Acts only when the held point is on a drawable area.
                if (!owner.isDrawableAt(owner.railOffsetX, owner.railOffsetY)) break;
                // 给工具条补发一个取消事件，结束它手上的这次触摸
                MotionEvent up = MotionEvent.obtain(owner.lastTapTime, SystemClock.uptimeMillis(), MotionEvent.ACTION_CANCEL, owner.railOffsetX, owner.railOffsetY, 0);
                owner.toolState.delegate.dispatchTouchEvent(up);
                up.recycle();
                owner.toolState.consumed = true;
                owner.open();
                // If open() leaves the controller inactive, the rail is not placed.
                if (!owner.active) break;
                ScoreActivity act2 = owner.activity;
                UiStyle.performHaptic(act2.rootLayout, false);
                int rw = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                int rh = View.MeasureSpec.makeMeasureSpec(0, View.MeasureSpec.UNSPECIFIED);
                owner.railView.measure(rw, rh);
                float hy = owner.railView.getMeasuredHeight();
                float sy = act2.rootLayout.getHeight();
                float raUp = owner.railOffsetX, sUp = owner.railOffsetY;
                float yUp = sUp + 70f * UiStyle.density + hy / 2f;
                // Uses the same below-or-above placement as the long-press case, measured against
                // the root layout's height.
                if (!(yUp < sy - 30f * UiStyle.density)) yUp = sUp - 70f * UiStyle.density - hy / 2f;
                owner.moveRail(raUp, yUp, false);
                owner.pendingFlag = true;
                break;

            case 3: // 删掉当前笔样（至少留一个）
                // With only one preset left, nothing happens.
                if (PenPresets.presets.size() > 1) {
                    PenPresets.removePreset(PenPresets.currentPen);
                    owner.dismissPopup();
                    // Switches to the first remaining preset and turns the eraser off before
                    // saving.
                    PenPresets.currentPen = PenPresets.presets.get(0).copy();
                    PenPresets.eraserOn = false;
                    PenPresets.savePresets();
                }
                break;

            case 4: // 加文字：先输入一行字
                owner.dismissPopup();
                final EditText box = new EditText(owner.activity);
                box.setHint("比如 2x 渐慢 / 吉他进");
                box.setSingleLine(true);
                FrameLayout fl = new FrameLayout(owner.activity);
                fl.setPadding(UiStyle.dp(20.0F), UiStyle.dp(6.0F), UiStyle.dp(20.0F), 0);
                fl.addView(box, new FrameLayout.LayoutParams(
                        FrameLayout.LayoutParams.MATCH_PARENT, FrameLayout.LayoutParams.WRAP_CONTENT));
                final Dialog dialog = new AlertDialog.Builder(owner.activity)
                        .setTitle("加文字")
                        .setMessage("输入后点谱子上要放的位置")
                        .setView(fl)
                        .setNegativeButton("取消", null)
                        .setPositiveButton("好", new DialogClickListener3(owner, box, 0))
                        .create();
                // DismissListener runs however the dialog closes, whether by OK, Cancel or back.
                dialog.setOnDismissListener(new DismissListener(owner));
                // 弹出时直接显示输入法
                if (dialog.getWindow() != null) {
                    dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_RESIZE
                            | WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
                }
                dialog.show();
                // Focus is requested after show(), so the visible-keyboard input mode has a
                // focused field.
                box.requestFocus();
                break;

            case 5: // 撤销
                // Redo below calls the same method with the two lists swapped and a different
                // empty message.
                owner.undo("没有可撤销的", owner.undoList, owner.redoList);
                break;

            case 6: // 重做
                owner.undo("没有可重做的", owner.redoList, owner.undoList);
                break;

            case 7: // 退出
                owner.close();
                break;

            default: // 橡皮
                owner.dismissPopup();
                // The eraser state is saved together with the presets.
                PenPresets.eraserOn = true;
                PenPresets.savePresets();
                owner.showToast("橡皮");
                break;
        }
    }
}

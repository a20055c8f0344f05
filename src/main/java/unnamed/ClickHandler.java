/*
 * Routes a click to an action chosen by kind, with target and payload cast to the pair of types
 * that action expects. Pen actions change the shared PenPresets state, save it, and then refresh
 * through the given task or runnable. The other actions arm an annotation tool, flip a switch,
 * open dialogs, fill a field from the clipboard, change a score panel's mode, or import a song
 * list from the clipboard. The casts happen at click time, so a mismatched pair fails only when it
 * is clicked.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.ClipboardManager;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.util.function.Consumer;

public final class ClickHandler implements View.OnClickListener {
    public final Object target;

    /**
     * What payload holds depends on kind: a task, a runnable, a string, a callback, an array, a
     * view or a panel.
     */
    public final Object payload;

    public final int kind;

    public ClickHandler(Object target, Object payload, int kind) {
        super();
        this.kind = kind;
        this.target = target;
        this.payload = payload;
    }

    @Override
    public final void onClick(View view) {
        switch (kind) {
            case 0 -> {
                PenStyle pr = (PenStyle) target;
                ConfigImportTask task = (ConfigImportTask) payload;
                // Picking a preset replaces the current pen with a copy and turns the eraser off,
                // so the next stroke uses that pen.
                PenPresets.currentPen = pr.copy();
                PenPresets.eraserOn = false;
                PenPresets.savePresets();
                task.applyIfCurrent();
            }
            case 1 -> {
                String col = (String) target;
                Runnable apply = (Runnable) payload;
                // Only the colour of the current pen changes and its other style fields are kept.
                // The eraser is switched off here as well.
                PenPresets.currentPen.color = col;
                PenPresets.eraserOn = false;
                PenPresets.savePresets();
                apply.run();
            }
            case 2 -> {
                StateAdapter o = (StateAdapter) target;
                String t = (String) payload;

                // The controller is reached through the adapter's own target field, not through
                // this handler's target.
                AnnotationController controller = (AnnotationController) o.target;
                controller.dismissPopup();
                controller.currentTool = t;
                // The popup closes before the tool is armed. The toast asks the user to tap the
                // spot on the score where the item should go.
                controller.showToast("点谱子上要放的位置");
            }
            case 3 -> {
                SwitchView2 swTv = (SwitchView2) target;
                Consumer<Boolean> cb = (Consumer<Boolean>) payload;
                swTv.checked = !swTv.checked;
                swTv.invalidate();
                // The switch is flipped and redrawn before the callback runs, so the callback
                // receives the new state.
                cb.accept(swTv.checked);
            }
            case 4 -> {
                ActivationView owner = (ActivationView) target;
                String[] plan = (String[]) payload;

                // Only the first element of the array is used, as the feature passed to the
                // dialog.
                String feature = plan[0];
                ContactPanel.showAddServiceDialog(owner.activity, feature);
            }
            case 5 -> {
                ActivationView owner = (ActivationView) target;
                EditText et = (EditText) payload;

                String raw = owner.readClipboard();
                // Clipboard text that is empty or only whitespace shows a short toast asking the
                // user to copy the activation code first; the field is left unchanged.
                if (raw.trim().isEmpty()) {
                    Context c = owner.activity;
                    String caption = "剪贴板里没有内容，请先在微信里复制激活码";
                    int duration = Toast.LENGTH_SHORT;
                    Toast.makeText(c, caption, duration).show();
                } else {
                    // Otherwise the raw text goes through sanitizeFileName before it fills the
                    // field, and is not trimmed beforehand.
                    String clean = ScoreUtil.sanitizeFileName(raw);
                    et.setText(clean);
                }
            }
            case 6 -> {
                ScorePanelView owner = (ScorePanelView) target;
                Context ctx = (Context) payload;

                // The clear asks for confirmation first. Cancel has a null listener and only
                // closes the dialog, while the confirm button hands the panel to
                // DialogClickListener2 kind 4.
                new AlertDialog.Builder(ctx)
                        .setMessage("清空最近看过的记录？")
                        .setNegativeButton("取消", null)
                        .setPositiveButton("清空记录", new DialogClickListener2(owner, 4))
                        .show();
            }
            case 7 -> {
                ScorePanelView owner = (ScorePanelView) target;
                SongEntry page = (SongEntry) payload;
                // A null entry is ignored. Otherwise its id becomes the pending query and the
                // panel switches to mode 15.
                if (page != null) {
                    owner.pendingQuery = page.id;
                    owner.switchMode(15);
                }
            }
            case 8 -> {
                SwipeActionLayout owner = (SwipeActionLayout) target;
                Runnable onEdit = (Runnable) payload;
                // The swipe closes before the edit action runs.
                owner.closeSwipe();
                onEdit.run();
            }
            case 9 -> {
                ClipboardImportHint hint = (ClipboardImportHint) target;
                ScorePanelView panel = (ScorePanelView) payload;
                ScoreActivity activity = hint.activity;
                // hasClip only chooses the wording of the empty-text toast. Any failure while
                // reading the clipboard service leaves it false.
                boolean hasClip = false;
                try {
                    ClipboardManager cm =
                            (ClipboardManager) activity.getSystemService(Context.CLIPBOARD_SERVICE);
                    hasClip = cm.hasPrimaryClip();
                } catch (Throwable ignored) {}
                String text = hint.readClipText();
                if (text == null || text.trim().isEmpty()) {
                    // If a clip exists but has no readable text, the toast asks the user to copy
                    // again; with no clip at all, it asks them to copy the list first and then
                    // press paste.
                    panel.showToast(hasClip ? "没有读到剪贴板里的文字。请在微信里重新复制一次歌单再点「粘贴」" : "请先在微信复制歌单，再点「粘贴」");
                } else {
                    // The clip's stamp is preferred, and a key made from the text is the fallback.
                    // Whichever is found is stored under "clipHintSeen" before the import runs.
                    String stamp = hint.readClipStamp();
                    if (stamp == null || stamp.isEmpty()) {
                        stamp = ClipboardImportHint.makeClipKey(text);
                    }
                    if (stamp != null && !stamp.isEmpty()) {
                        UiStyle.prefs.edit().putString("clipHintSeen", stamp).apply();
                    }
                    // The hint is hidden only while it has shown text, and pending state is
                    // cleared in either case.
                    if (hint.shownText != null) {
                        hint.hideHint(false);
                    }
                    hint.clearPending();
                    String toastMsg = hint.importFromClipboard(text);
                    // The result toast goes to the panel, after it switches to mode 0, only when
                    // the panel is the activity's current songPanel. A null or different panel
                    // sends the toast through the activity instead.
                    if (panel != null && activity.songPanel == panel) {
                        panel.switchMode(0);
                        panel.showToast(toastMsg);
                    } else {
                        activity.showToast(toastMsg);
                    }
                }
            }
            default -> {
                ToolbarView tv = (ToolbarView) target;
                String[] wk = (String[]) payload;
                // Element 2 of the array is the command passed to the toolbar listener.
                String change = wk[2];
                tv.listener.handleCommand(change);
            }
        }
    }
}

/*
 * Dispatches one click to an action chosen by kind, casting target to the type that action needs.
 * The actions save the current pen as a new preset, collapse or expand a toolbar, save a QR image,
 * dismiss a popup, run a button's action, collapse a swipe row before deleting it, or toggle a
 * switch. The row and switch actions animate through ValueAnimatorUpdater. A target whose type
 * does not match the kind throws ClassCastException only when the click happens.
 */
package unnamed;

import android.animation.ValueAnimator;
import android.app.Activity;
import android.view.View;
import android.view.animation.DecelerateInterpolator;

import java.util.ArrayList;
import java.util.UUID;

public final class ActionClickListener2 implements View.OnClickListener {
    /**
     * Its runtime type must match the kind given to the constructor, because each case casts it
     * without checking.
     */
    public final Object target;

    public final int kind;

    public ActionClickListener2(Object target, int kind) {
        this.kind = kind;
        this.target = target;
    }

    @Override
    public final void onClick(View v) {
        switch (kind) {
            case 0 -> {
                ConfigImportTask task = (ConfigImportTask) target;
                PenStyle preset = PenPresets.currentPen.copy();
                // The copy gets a fresh random UUID, so the new preset never shares an id with the
                // pen it was copied from.
                preset.uuid = UUID.randomUUID().toString();
                ArrayList<PenStyle> pens = PenPresets.presets;
                pens.add(preset);
                // The list is capped at 8 entries by dropping the oldest at index 0. Adding a
                // ninth preset removes the first one.
                if (pens.size() > 8) {
                    pens.remove(0);
                }
                PenPresets.currentPen = preset.copy();
                // The presets are saved after the list is trimmed and currentPen is replaced, so
                // the saved state includes both changes.
                PenPresets.savePresets();
                task.applyIfCurrent();
            }
            case 1 -> {
                AnnotationToolbar toolbar = (AnnotationToolbar) target;
                toolbar.collapsed = !toolbar.collapsed;
                toolbar.rebuild();
                // positionRail runs after rebuild, so it sees the toolbar in its new collapsed or
                // expanded form.
                toolbar.controller.positionRail();
            }
            case 2 -> ContactPanel.saveQrToGallery((Activity) target);
            case 3 -> ((PopupOverlay) target).dismiss();
            case 4 -> ((ActionButton) target).onClick.run();
            case 5 -> {
                SwipeActionLayout owner = (SwipeActionLayout) target;
                Runnable onTap = owner.deleteRunnable;
                // Without a delete action the click does nothing, not even the animation.
                if (onTap != null) {
                    // The row shrinks from its current height to 0 over 220 ms. Updater kind 0
                    // writes each step into the layout height, and RunOnEndListener runs the
                    // delete action only once the animation ends.
                    ValueAnimator h = ValueAnimator.ofInt(owner.getHeight(), 0);
                    h.setDuration(220);
                    h.addUpdateListener(new ValueAnimatorUpdater(0, owner));
                    h.addListener(new RunOnEndListener(onTap));
                    h.start();
                }
            }
            default -> {
                SwitchView s = (SwitchView) target;
                boolean v2 = !s.checked;
                // v2 is the negation of checked, so this test always passes and every click
                // toggles the switch.
                if (v2 != s.checked) {
                    s.checked = v2;
                    // The animation starts from the current fraction rather than from 0 or 1, so a
                    // tap during a running animation reverses it from where it is. This local
                    // shadows the target field.
                    float target = v2 ? 1.0f : 0.0f;
                    ValueAnimator a = ValueAnimator.ofFloat(s.fraction, target);
                    a.setDuration(220);
                    a.setInterpolator(new DecelerateInterpolator());
                    a.addUpdateListener(new ValueAnimatorUpdater(3, s));
                    a.start();
                    // The callback is stored in the colorName field. It runs right after the
                    // animation starts, not when it finishes.
                    Runnable cb = (Runnable) s.colorName;
                    if (cb != null) {
                        cb.run();
                    }
                }
            }
        }
    }
}

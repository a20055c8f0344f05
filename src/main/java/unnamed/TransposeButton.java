/*
 * Floating button in a frame's bottom-right corner that shows the current group's transpose as a
 * note name, or a placeholder when that group has no ports. While it is attached, it registers a
 * refresh listener with the keyboard panel. It refreshes when attached and posts a task when
 * window insets change. Each updateLabel restyles, resizes and repositions the button.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.WindowInsets;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public final class TransposeButton extends TextView {
    public final ActionRunnable2 refreshListener = new ActionRunnable2(this, 1);
    public final FrameLayout parent;
    public final KeyboardPanel controller;
    public TransposeButton(Context context, FrameLayout parent) {
        super(context);
        this.parent = parent;
        controller = KeyboardPanel.getInstance(context);
        setTypeface(UiScale.boldTypeface);
        setTextSize(0, UiScale.scale * 17f);
        setTextColor(-16777216);
        setGravity(Gravity.CENTER);
        setIncludeFontPadding(false);
        setContentDescription("移调器");
        UiScale.bindPress(this, new EventTask(this, parent, 18));
    }
    public final void updateLabel() {
        KeyboardPanel controller = this.controller;
        // Unbound means the current group has no ports, which switches to the placeholder text, a
        // grey border and lower opacity.
        boolean unbound = !!((ProgramSender) controller.currentGroup).ports.isEmpty();
        String text = unbound ? "♯♭" : MidiUtil.noteName(((ProgramSender) controller.currentGroup).transpose);
        setText(text);
        setBackground(
                UiScale.createStrokedBackground(
                        -637534209,
                        14f,
                        unbound ? -5592406 : -16777216));
        setAlpha(unbound ? 0.45f : 0.7f);
        int[] insets = KeyboardPanel.getSystemInsets(parent);

        // Width grows with the text: the measured width is converted back to unscaled units, 20 is
        // added and at least 48 is kept before dp scaling, so text 30 units wide gives 50.
        int w = UiScale.dp(Math.max(48f, getPaint().measureText(text) / UiScale.scale + 20f));
        int h = UiScale.dp(UiScale.compactScreen ? 44f : 36f);
        // Gravity 85 is Gravity.BOTTOM | Gravity.RIGHT.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(w, h, 85);
        // On compact screens the insets at indexes 2 and 3 are added to the right and bottom
        // margins, while other screens use small fixed margins.
        if (UiScale.compactScreen) {
            params.rightMargin = UiScale.dp(10f) + insets[2];
            params.bottomMargin = UiScale.dp(16f) + insets[3];
        } else {
            params.rightMargin = UiScale.dp(8f);
            params.bottomMargin = UiScale.dp(10f);
        }
        setLayoutParams(params);
    }
    @Override
    public final WindowInsets onApplyWindowInsets(WindowInsets insets) {
        // The task is posted, so it runs after this call has returned.
        post(new ActionRunnable2(this, 0));
        return super.onApplyWindowInsets(insets);
    }
    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        ((List) controller.scrollView).add(refreshListener);
        updateLabel();
    }
    @Override
    public final void onDetachedFromWindow() {
        ((List) controller.scrollView).remove(refreshListener);
        super.onDetachedFromWindow();
    }
}

/*
 * Shows a floating picker with twelve keys over a dimmed backdrop, plus two step buttons and an
 * info tile, all placed by absolute margins inside a rounded panel. Presses are bound through
 * UiScale.bindPress to DelayedStepRunnable and DelayedActionRunnable objects that call back into
 * this view. refresh() repaints the selection and the texts from the host's ProgramSender. While
 * attached, the view keeps updateRunnable in the host's scrollView list. onMeasure recomputes
 * every child's margins on each pass, and a finger lift on the backdrop removes the overlay.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.text.SpannableStringBuilder;
import android.text.style.AbsoluteSizeSpan;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

import java.util.List;

public final class NoteKeypadView extends FrameLayout {
    public final KeyboardPanel host;
    public final FrameLayout panel;
    public final TextView[] keyViews;
    public final TextView[] octaveButtons;
    public final TextView infoView;
    /**
     * Cancelled with removeCallbacks in removeSelf and in onDetachedFromWindow, so any pending
     * post of it on this view is dropped when the overlay goes away.
     */
    public final DelayedActionRunnable deleteAnim;
    /**
     * Added to the host's scrollView list on attach and removed on detach; both calls cast that
     * field to a List.
     */
    public final DelayedActionRunnable updateRunnable;

    public NoteKeypadView(KeyboardPanel host, Context context) {
        super(context);
        this.host = host;
        // Indexed by display slot, not by note: slot i shows note order[i], and each key's tag
        // carries that note's offset.
        this.keyViews = new TextView[12];
        this.octaveButtons = new TextView[2];
        this.deleteAnim = new DelayedActionRunnable(this, 0);
        this.updateRunnable = new DelayedActionRunnable(this, 1);
        // Translucent black backdrop over the whole view; touches that reach it go to
        // onTouchEvent, which dismisses the overlay.
        this.setBackgroundColor(0x26000000);
        this.panel = new FrameLayout(context);

        this.panel.setBackground(UiScale.createStrokedBackground(-1, 18.0F, 0xFF000000));
        // Clickable, so touches on the panel's gaps are consumed by the panel instead of falling
        // through to this view's onTouchEvent and closing it.
        this.panel.setClickable(true);

        this.addView(this.panel);

        // Two rows of six: the second row runs right to left.
        int[] order = new int[] {0, 1, 2, 3, 4, 5, 11, 10, 9, 8, 7, 6};

        // Slot i shows note order[i]; for example, slot 6 shows note index 11, so the second row
        // lists notes 11 down to 6 from left to right.
        for (int i = 0; i < 12; ++i) {
            int noteIndex = order[i];
            int offset = MidiUtil.NOTE_OFFSETS[noteIndex];
            TextView textView = UiScale.createText(context, MidiUtil.NOTE_NAMES[noteIndex], 30.0F, -16777216, 2);
            textView.setGravity(Gravity.CENTER);
            // The tag holds the boxed offset that refresh() compares with the sender's transpose.
            textView.setTag(offset);

            // Keys bind kind 0 with their offset, while the step buttons below bind kind 1 with -1
            // or +1.
            UiScale.bindPress(textView, new DelayedStepRunnable(this, offset, 0));
            this.panel.addView(textView);

            this.keyViews[i] = textView;
        }

        for (int i = 0; i < 2; ++i) {
            // Button 0 steps down and button 1 steps up; their labels are filled in by refresh().
            int step = i == 0 ? -1 : 1;
            TextView btnView = UiScale.createText(context, "", 36.0F, -16777216, 2);
            btnView.setGravity(Gravity.CENTER);

            btnView.setBackground(UiScale.createStrokedBackground(-1, 12.0F, -16777216));
            UiScale.bindPress(btnView, new DelayedStepRunnable(this, step, 1));
            this.panel.addView(btnView);
            this.octaveButtons[i] = btnView;
        }

        this.infoView = new TextView(context);
        this.infoView.setGravity(Gravity.CENTER);
        this.infoView.setIncludeFontPadding(false);

        this.infoView.setBackground(UiScale.createStrokedBackground(-1, 12.0F, -16777216));
        UiScale.bindPress(this.infoView, new DelayedActionRunnable(this, 2));
        this.panel.addView(this.infoView);
        // Initial paint, so the highlight and labels are correct before any press.
        this.refresh();
    }

    /**
     * Turns float pixel geometry into FrameLayout margins and size, rounding each value
     * separately; for example, left 16.4 and width 84.6 give margin 16 and width 85.
     */
    public static void placeView(View v, float left, float top, float width, float height) {
        LayoutParams params = new LayoutParams(Math.round(width), Math.round(height));
        params.leftMargin = Math.round(left);
        params.topMargin = Math.round(top);
        v.setLayoutParams(params);
    }

    /**
     * Cancels deleteAnim first, then detaches only when the parent is a FrameLayout; with any
     * other parent the view stays where it is.
     */
    public final void removeSelf() {
        this.removeCallbacks(this.deleteAnim);
        if (this.getParent() instanceof FrameLayout) {
            ((FrameLayout) this.getParent()).removeView(this);
        }
    }

    public final void refresh() {
        // Highlight the key matching the current transposition.
        for (TextView key : this.keyViews) {
            // Unboxes the tag and compares it with the transpose in the host's ProgramSender; any
            // key whose offset matches is drawn black with white text, and the others white with
            // black text.
            boolean selected = (Integer) key.getTag() == ((ProgramSender) this.host.currentGroup).transpose;
            key.setBackground(UiScale.createStrokedBackground(selected ? -16777216 : -1, 12.0F, -16777216));
            key.setTextColor(selected ? -1 : -16777216);
        }

        // The step count appears in the labels only when it is above 1: a step of 3 gives "－3" and
        // "＋3", while a step of 1 gives a bare "－" and "＋".
        int step = KeyboardPanel.loadKeyboardStep((Context) this.host.window);
        this.octaveButtons[0].setText("－" + (step > 1 ? "" + step : ""));
        this.octaveButtons[1].setText("＋" + (step > 1 ? "" + step : ""));

        ProgramSender sender = (ProgramSender) this.host.currentGroup;
        int transpose = sender.transpose;
        int portCount = sender.ports.size();
        String keyText;
        // Transpose 0 shows plain "C"; otherwise the note name is followed by the signed amount,
        // so 2 gives noteName(2) plus "（+2）" and -3 gives "（-3）", the minus coming from the number
        // itself.
        if (transpose == 0) {
            keyText = "C";
        } else {
            keyText = new StringBuilder().append(MidiUtil.noteName(transpose)).append("（").append(transpose > 0 ? "+" : "").append(transpose).append("）").toString();
        }

        String scoreKey = (String) this.host.container;
        // The score key is read from the host's container field; a null or empty value selects the
        // fixed "no key marked" text instead.
        String keyLine = scoreKey != null && !scoreKey.isEmpty() ? "谱上 " + (String) this.host.container : "谱上没标调";
        String portLine = portCount == 0 ? "⚠️ 没连上琴" : "连着 " + portCount + " 台琴";
        boolean compact = UiScale.compactScreen;
        // The "tap here to return to C" line is prepended only when transposed. Compact screens
        // put the port line on its own row, and other screens join it with a middle dot.
        String details = StringBuilders.join(new StringBuilder().append(transpose != 0 ? "点这里回到 C\n" : "").append(keyLine),
                compact ? "\n" : " · ", portLine);

        // The first line gets a large, bold, black span and the rest a smaller grey span. The
        // second range starts at keyText.length() + 1 to skip the newline, and flag 33 is
        // SPAN_EXCLUSIVE_EXCLUSIVE.
        SpannableStringBuilder text = new SpannableStringBuilder(keyText + "\n" + details);
        text.setSpan(new AbsoluteSizeSpan(UiScale.dp(compact ? 17.0F : 22.0F)), 0, keyText.length(), 33);
        text.setSpan(new StyleSpan(Typeface.BOLD), 0, keyText.length(), 33);
        text.setSpan(new ForegroundColorSpan(-16777216), 0, keyText.length(), 33);
        text.setSpan(new AbsoluteSizeSpan(UiScale.dp(compact ? 11.0F : 13.0F)), keyText.length() + 1, text.length(), 33);
        text.setSpan(new ForegroundColorSpan(0xFF555555), keyText.length() + 1, text.length(), 33);
        this.infoView.setText(text);
    }

    @Override
    public final void onAttachedToWindow() {
        // Registration here is paired with the removal in onDetachedFromWindow, so the host's list
        // holds updateRunnable only while the overlay is on screen.
        super.onAttachedToWindow();
        ((List) this.host.scrollView).add(this.updateRunnable);
    }

    @Override
    public final void onDetachedFromWindow() {
        ((List) this.host.scrollView).remove(this.updateRunnable);
        this.removeCallbacks(this.deleteAnim);
        super.onDetachedFromWindow();
    }

    @Override
    public final void onMeasure(int widthSpec, int heightSpec) {
        // Both sizes come straight from the specs, so the layout takes whatever size the parent
        // offers as the full overlay area.
        int width = MeasureSpec.getSize(widthSpec);
        int height = MeasureSpec.getSize(heightSpec);
        float scale = UiScale.scale;
        boolean compact = UiScale.compactScreen;
        FrameLayout panel = this.panel;
        TextView infoView = this.infoView;

        TextView[] octaveButtons = this.octaveButtons;
        TextView[] keyViews = this.keyViews;

        // Regular screens use a fixed 576×270 design panel scaled by UiScale.scale, pinned 16
        // units from the right and 76 units from the bottom.
        if (!compact) {
            float panelWidth = 576.0F * scale;
            float panelHeight = 270.0F * scale;

            for (int i = 0; i < 12; ++i) {
                // Keys are 84×76 on a 92×84 pitch from a 16-unit inset; for example, slot 7
                // (column 1, row 1) sits at (108, 100) design units.
                placeView(keyViews[i], (float) (i % 6 * 92 + 16) * scale, (float) (i / 6 * 84 + 16) * scale, scale * 84.0F, scale * 76.0F);
            }

            for (int i = 0; i < 2; ++i) {
                // The step buttons are 176 wide at x 16 and x 384, with the info tile between them
                // at x 200 and width 168, all at y 184.
                placeView(octaveButtons[i], (float) (i * 368 + 16) * scale, 184.0F * scale, 176.0F * scale, scale * 70.0F);
            }

            placeView(infoView, 200.0F * scale, 184.0F * scale, 168.0F * scale, scale * 70.0F);
            placeView(panel, (float) width - panelWidth - 16.0F * scale, (float) height - panelHeight - scale * 76.0F, panelWidth, panelHeight);
        } else {
            // Shrink the layout to fit between the system insets.
            int[] systemInsets = KeyboardPanel.getSystemInsets(this);
            // fit is the share of the 576-unit design width that fits between the left and right
            // insets after 16 units of margin, capped at 1; for example, 400 units available gives
            // (400 - 16) / 576 ≈ 0.667.
            float fit = Math.min(1.0F, ((width - systemInsets[0] - systemInsets[2]) / scale - 16.0F) / 576.0F);
            float panelWidth = 576.0F * fit;
            // Six keys share the panel width after 12-unit side margins (24 in total) and five
            // 6-unit gaps (30); at fit 0.667 the panel is 384 units wide and each key is 55.
            float keyWidth = (panelWidth - 24.0F - 30.0F) / 6.0F;
            // The floors keep keys at least 52 units tall and the action row at least 74, however
            // small fit gets.
            float keyHeight = Math.max(52.0F, 76.0F * fit);
            float actionHeight = Math.max(74.0F, fit * 70.0F);
            // Besides the two key rows and the action row, the height holds 36 units of margins
            // and gaps: 12 on top, 6 between the rows, 6 above the action row and 12 at the
            // bottom.
            float panelHeight = keyHeight * 2.0F + 24.0F + 12.0F + actionHeight;

            for (int i = 0; i < 12; ++i) {
                TextView btn = keyViews[i];
                placeView(btn, ((keyWidth + 6.0F) * (float) (i % 6) + 12.0F) * scale, ((keyHeight + 6.0F) * (float) (i / 6) + 12.0F) * scale, keyWidth * scale, keyHeight * scale);
                // Unit 0 means pixels, so the design size is multiplied by scale here, with a
                // floor of 20 design units.
                btn.setTextSize(0, Math.max(20.0F, fit * 30.0F) * scale);
            }

            float actionTop = (keyHeight + 6.0F) * 2.0F + 12.0F;
            // Each step button spans two key columns plus their gap, so the left one lines up with
            // keys 0–1 and the right one with keys 4–5. The info tile (width 2 × keyWidth + 6)
            // fills the middle two columns.
            float octaveWidth = keyWidth * 2.0F + 6.0F;

            for (int i = 0; i < 2; ++i) {
                TextView btn = octaveButtons[i];
                placeView(btn, (i == 0 ? 12.0F : panelWidth - 12.0F - octaveWidth) * scale, actionTop * scale, octaveWidth * scale, actionHeight * scale);
                btn.setTextSize(0, Math.max(26.0F, 36.0F * fit) * scale);
            }

            float infoLeft = 12.0F + octaveWidth + 6.0F;
            placeView(infoView, infoLeft * scale, actionTop * scale, (panelWidth - infoLeft * 2.0F) * scale, actionHeight * scale);
            // The panel sits 8 units from the right inset and 70 units (16 + 44 + 10) above the
            // bottom inset.
            placeView(panel, (float) width - (float) systemInsets[2] - (8.0F + panelWidth) * scale, (float) height - (float) systemInsets[3] - (panelHeight + 16.0F + 44.0F + 10.0F) * scale, panelWidth * scale, panelHeight * scale);
        }

        // Children's layout params were replaced above, so the FrameLayout measure runs last to
        // pick them up.
        super.onMeasure(widthSpec, heightSpec);
    }

    @Override
    public final boolean onTouchEvent(MotionEvent event) {
        // Action 1 is ACTION_UP, so lifting a finger on the backdrop dismisses the overlay;
        // returning true consumes each touch that reaches this view.
        if (event.getAction() == 1) {
            this.removeSelf();
        }

        return true;
    }
}

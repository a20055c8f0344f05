/*
 * Builds a modal tempo-entry overlay: a dimmed full-frame backdrop with a centered card holding a
 * prompt, a large tempo readout, a row of -5/-1/+1/+5 adjust buttons, a 4×3 keypad and
 * cancel/confirm buttons. The typed digits live in input as a string, and refresh redraws the
 * readout and the confirm button's opacity from isValidBpm, which accepts 30 to 300. dismiss fades
 * the view out and works through the callback's target ScoreActivity. It clears that activity's
 * overlay and restores its UI. It then either cancels the waiting start or stores the tempo as a
 * manual tempo, restarting the metronome and following when the activity's state allows.
 */
package unnamed;

import android.content.Context;
import android.view.Gravity;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

public final class BpmInputDialog extends FrameLayout {
	
  /**
   * Passed as the mode argument of every adjust button's TaskRunnable3.
   */
  public static final int DEFAULT_MODE = 0;

    /**
     * Holds the typed digits. An empty string means no tempo yet: the readout shows "♩ = ?" in
     * black, not in the red invalid colour.
     */
    public String input = "";
    public boolean visible = true;
    /**
     * dismiss casts callback.target to ScoreActivity, and callback.highlighted decides whether
     * following restarts after a confirmed tempo.
     */
    public final HighlightIcon callback;
    
    public final TextView bpmText;
    public final TextView confirmButton;

    public BpmInputDialog(Context context, Integer initialBpm, String confirmText, HighlightIcon callback) {
        super(context);
        this.callback = callback;

        setBackgroundColor(0x66000000);
        setClickable(true); // 背景不穿透
        setOnClickListener(new IndexClickListener(this, 0));

        LinearLayout card = new LinearLayout(context);
        card.setOrientation(LinearLayout.VERTICAL);
        card.setBackground(UiStyle.createRoundedBackground(0xFFFFFFFF, 34));
        card.setPadding(UiStyle.dp(20), UiStyle.dp(20), UiStyle.dp(20), UiStyle.dp(20));
        // A clickable card consumes its own taps, so taps inside the card never reach the
        // backdrop's index-0 listener.
        card.setClickable(true);
        card.setElevation(UiStyle.density * 20f);
        // The card is fixed at 360dp wide and centered; its height follows its content.
        LayoutParams cardParams = new LayoutParams(UiStyle.dp(360), LayoutParams.WRAP_CONTENT, Gravity.CENTER);
        addView(card, cardParams);

        TextView question = UiStyle.createTextView(context, "这首多少速度？", 17, 0xFF000000, 1);
        question.setGravity(Gravity.CENTER);
        card.addView(question, new LinearLayout.LayoutParams(-1, -2));

        bpmText = UiStyle.createTextView(context, "", 52, 0xFF000000, 2);
        // Tabular numerals keep every digit the same width, so the readout does not shift sideways
        // as digits change.
        bpmText.setFontFeatureSettings("tnum");
        bpmText.setGravity(Gravity.CENTER);
        LinearLayout.LayoutParams bpmParams = new LinearLayout.LayoutParams(-1, -2);
        bpmParams.topMargin = UiStyle.dp(14);
        card.addView(bpmText, bpmParams);

        LinearLayout adjustRow = new LinearLayout(context);

        int[] adjustments = new int[]{-5, -1, 1, 5};
        for (int i = 0; i < adjustments.length; i++) {
            int delta = adjustments[i];
            // Labels come out as "-5", "-1", "+1", "+5". The plus sign is added only for positive
            // deltas because negative ints already print their minus. Each task also gets the
            // initial tempo, which may be null.
            TextView button = createKey(context, (delta > 0 ? "+" : "") + delta, true,
                 new TaskRunnable3(this, initialBpm, delta, DEFAULT_MODE));
            LinearLayout.LayoutParams buttonParams = new LinearLayout.LayoutParams(0, UiStyle.dp(48), 1);
            // The gap goes only between buttons, never before the first one; the same rule holds
            // for keypad columns below.
            if (i > 0) buttonParams.leftMargin = UiStyle.dp(10);
            adjustRow.addView(button, buttonParams);
        }
        LinearLayout.LayoutParams adjustRowParams = new LinearLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
        adjustRowParams.topMargin = UiStyle.dp(14);
        card.addView(adjustRow, adjustRowParams);

        // Each key's label string is what its EventTask receives, including the backspace symbol
        // and the clear label on the last row.
        String[][] keypad = new String[][]{{"1", "2", "3"}, {"4", "5", "6"}, {"7", "8", "9"}, {"⌫", "0", "清空"}};
        for (int row = 0; row < keypad.length; row++) {
            LinearLayout line = new LinearLayout(context);
            
            for (int c = 0; c < 3; c++) {
                String key = keypad[row][c];
                TextView keyButton = createKey(context, key, false, new EventTask(this, key, 1));
                LinearLayout.LayoutParams keyParams = new LinearLayout.LayoutParams(0, UiStyle.dp(64), 1);
                if (c > 0) keyParams.leftMargin = UiStyle.dp(10);
                line.addView(keyButton, keyParams);
            }
            LinearLayout.LayoutParams lineParams = new LinearLayout.LayoutParams(-1, -2);
            // The first keypad row sits 14dp below the adjust row, and later rows sit 10dp apart.
            lineParams.topMargin = UiStyle.dp(row == 0 ? 14 : 10);
            card.addView(line, lineParams);
        }

        LinearLayout bottom = new LinearLayout(context);

        TextView cancelButton = UiStyle.createTextView(context, "取消", 20,
        0xFF007AFF, 0);
        cancelButton.setGravity(Gravity.CENTER);
        cancelButton.setBackground(UiStyle.createRoundedBackground(0x1F767680, 28));
        cancelButton.setOnClickListener(new IndexClickListener(this, 1));
        UiStyle.setPressFeedback(cancelButton);
        
        // Confirm stays clickable when the tempo is invalid; refresh only lowers its alpha to 0.4.
        confirmButton = UiStyle.createTextView(context, confirmText, 20, 0xFFFFFFFF, 2);
        confirmButton.setGravity(Gravity.CENTER);
        confirmButton.setBackground(UiStyle.createRoundedBackground(0xFF007AFF, 28));
        confirmButton.setOnClickListener(new IndexClickListener(this, 2));
        UiStyle.setPressFeedback(confirmButton);
        
        bottom.addView(cancelButton, new LinearLayout.LayoutParams(0, UiStyle.dp(56), 1));
        LinearLayout.LayoutParams confirmParams = new LinearLayout.LayoutParams(0, UiStyle.dp(56), 1);
        confirmParams.leftMargin = UiStyle.dp(10);
        bottom.addView(confirmButton, confirmParams);
        LinearLayout.LayoutParams bottomParams = new LinearLayout.LayoutParams(-1, -2);
        bottomParams.topMargin = UiStyle.dp(14);
        card.addView(bottom, bottomParams);

        // The prefill must come before refresh so the first render shows the initial tempo; a null
        // tempo leaves the readout at "♩ = ?".
        if (initialBpm != null) input = String.valueOf(initialBpm);
        refresh();
    }

    /**
     * Small keys (the adjust row) use 20sp and style 0; keypad keys use 30sp and style 1. Every
     * key gets the same rounded grey background and press feedback.
     */
    public static TextView createKey(Context context, String text, boolean small, Runnable onClick) {
        TextView key = UiStyle.createTextView(context, text, small ? 20 : 30, 0xFF000000,
        small ? 0 : 1);
        key.setFontFeatureSettings("tnum");
        key.setGravity(Gravity.CENTER);
        key.setBackground(UiStyle.createRoundedBackground(0xFFF2F2F7, 12));
        key.setOnClickListener(new RunnableClickListener(3, onClick));
        UiStyle.setPressFeedback(key);
        return key;
    }

    public final void refresh() {
        // Traces: "120" shows "♩ = 120" in black with confirm at full alpha. "25" shows red with
        // alpha 0.4. An empty input shows "♩ = ?" in black with alpha 0.4.
        bpmText.setText(input.isEmpty() ? "♩ = ?" : "♩ = " + input);
        boolean valid = isValidBpm();
        bpmText.setTextColor(valid || input.isEmpty() ? 0xFF000000 : 0xFFFF3B30);
        confirmButton.setAlpha(valid ? 1f : 0.4f);
    }

    /**
     * Returns null both for empty input and for text Integer.parseInt rejects, such as
     * "99999999999", which overflows int.
     */
    public final Integer parseBpm() {
        try {
            return input.isEmpty() ? null : Integer.parseInt(input);
        } catch (Exception ignored) {
            return null;
        }
    }

    /**
     * Both bounds are inclusive: 30 and 300 pass, 29 and 301 fail.
     */
    public final boolean isValidBpm() {
        Integer value = parseBpm();
        return value != null && value >= 30 && value <= 300;
    }

    public final void dismiss(Integer bpm) {
        // Does nothing when the view is not attached. The parent is read now and handed to the
        // fade's end action.
        if (getParent() == null) return;
        ViewGroup parent = (ViewGroup) getParent();
        animate().alpha(0f).setDuration(180)
                .withEndAction(new EventTask(this, parent,2))
                .start();
        HighlightIcon self = callback;
        ScoreActivity p = (ScoreActivity) self.target;
        
        // Clearing inputOverlay first means the activity no longer points at this dialog while it
        // refreshes and takes focus back on focusSink.
        p.inputOverlay = null;
        p.hideSystemUi();
        p.focusSink.requestFocus();
        
        // A null tempo means cancel: no tempo is written and the pending start is dropped.
        if (bpm == null) {
            p.waitingStart = false;
            p.refreshUi();
        } else {
            // The beat position is computed before the new tempo is stored. When present, beat[0]
            // becomes the start phase in seconds and beat[1] the starting beat for
            // startWithSubdivision.
            double[] beat = p.beatsForTempo(bpm);
            p.tempo.setManualBpm(bpm); // 写入手动速度（同时更新 bpmSource）
            
            // The metronome is started here only while following, with metro2 on and not in
            // standby; otherwise only the stored tempo and the UI change.
            if ( p.following && ScoreUtil.isMetro2On() && !p.standby) {
                if (beat != null) p.tempo.startWithSubdivision(true, beat[0], (int) beat[1]);
                else p.tempo.start(true);
            }
            p.refreshUi();
            p.refreshTempoBadge();
            if (self.highlighted) p.startFollow();
        }
    }
}

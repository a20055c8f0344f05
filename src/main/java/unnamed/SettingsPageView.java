/*
 * Builds a scrolling settings page from rounded section cards stacked in one vertical column.
 * addHeader and addSpacer add their view to the column and then start a new section. Each row
 * method wraps its view in a padded card through addCard, which puts a hairline divider before
 * every card except the first in a section. Rows always join the most recently started section, so
 * one must exist before any row is added. addNote places text in the column between sections, not
 * inside one.
 */
package unnamed;

import static unnamed.UiStyle.createIcon;
import static unnamed.UiStyle.createIconRow;
import static unnamed.UiStyle.createRoundedBackground;
import static unnamed.UiStyle.createTextView;
import static unnamed.UiStyle.density;
import static unnamed.UiStyle.dp;
import static unnamed.UiStyle.landscapeMode;
import static unnamed.UiStyle.setPressFeedback;

import android.content.Context;
import android.view.Gravity;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

public final class SettingsPageView extends ScrollView {
    public static final int ZERO = 0;
    /**
     * Column holding headers, notes, spacers and section cards in order; its bottom padding leaves
     * 30 dp below the last item.
     */
    public final LinearLayout content;
    /**
     * Section that the row methods append to; it stays null until addHeader, addSpacer,
     * startSection or ensureGroup runs.
     */
    public LinearLayout currentSection;

    public SettingsPageView(Context context) {
        super(context);
        setBackgroundColor(-855305);
        // Stretches the content to at least the viewport height.
        setFillViewport(true);
        content = new LinearLayout(context);
        content.setOrientation(LinearLayout.VERTICAL);
        content.setPadding(0, 0, 0, dp(30));
        addView(content, new ScrollView.LayoutParams(
                ScrollView.LayoutParams.MATCH_PARENT, ScrollView.LayoutParams.WRAP_CONTENT));
    }
    public final void addActionRow(String dotColor, String label, Runnable action) {
        // The row's label color and size are fixed here, and a click runs action through a
        // RunnableClickListener.
        View row = createIconRow(getContext(), dotColor, label, -16745729, 17f);
        row.setMinimumHeight(dp(28));
        row.setOnClickListener(new RunnableClickListener(10, action));
        addCard(row, 12f);
    }
    public final void addNote(String text) {
        // The note goes straight into content after the current section, and rows added next still
        // join that earlier section, so a header or spacer is needed before rows can appear below
        // the note.
        TextView note = createTextView(getContext(), text, 13f, -1724105661, ZERO);
        note.setLineSpacing(density * 4f, 1f);
        // Side padding is 28 dp in landscape and 40 dp otherwise, the same indent the headers use.
        note.setPadding(
                dp(landscapeMode ? 28 : 40), dp(8), dp(landscapeMode ? 28 : 40), ZERO);
        content.addView(note);
    }
    public final void addSpacer() {
        View spacer = new View(getContext());
        content.addView(spacer, new LinearLayout.LayoutParams(-1, dp(20)));
        // Starts a fresh section so rows added after the spacer form a new card.
        startSection();
    }
    public final void addHeader(String text) {
        TextView header = createTextView(getContext(), text, 17f, -7697778, 1);
        header.setPadding(dp(landscapeMode ? 28 : 40), dp(22), dp(20), dp(10));
        content.addView(header);
        startSection();
    }
    public final void addLinkRow(String label, DelayedAction action) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(28));
        row.addView(
                createTextView(getContext(), label, 17f, -16777216, ZERO),
                new LinearLayout.LayoutParams(ZERO, -2, 1f));
        row.addView(createIcon(getContext(), "chevron_right", 1295793219, 20f));
        View card = addCard(row, 12f);
        // The click listener and press feedback go on the whole card, so taps on its padding count
        // too.
        card.setOnClickListener(new RunnableClickListener(11, action));
        setPressFeedback(card);
    }
    public final void startSection() {
        currentSection = new LinearLayout(getContext());
        currentSection.setOrientation(LinearLayout.VERTICAL);
        // Each section has a rounded background with radius value 26, and side margins of 14 dp in
        // landscape or 20 dp otherwise.
        currentSection.setBackground(createRoundedBackground(-1, 26f));
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-1, -2);
        params.leftMargin = params.rightMargin = dp(landscapeMode ? 14 : 20);
        content.addView(currentSection, params);
    }
    /** Opens a section when none is open, for rows added to currentSection directly. */
    public final void ensureGroup() {
        if (currentSection == null) startSection();
    }
    public final void addCaption(String text) {
        TextView caption = createTextView(getContext(), text, 13f, -1724105661, ZERO);
        caption.setLineSpacing(density * 5f, 1f);
        addCard(caption, 12f);
    }
    /**
     * Returns the card so callers can attach click handling; verticalDp sets the top and bottom
     * padding, and the sides are always 20 dp. currentSection must be non-null.
     */
    public final FrameLayout addCard(View child, float verticalDp) {
        addDivider();
        FrameLayout card = new FrameLayout(getContext());
        card.setPadding(dp(20), dp(verticalDp), dp(20), dp(verticalDp));
        card.addView(child, new FrameLayout.LayoutParams(-1, -2));
        currentSection.addView(card, new LinearLayout.LayoutParams(-1, -2));
        return card;
    }
    public final void addWidgetRow(SegmentedControl2 control) {
        // The height is fixed at 32 dp here and again in the holder's params, and the holder uses
        // 14 dp vertical padding instead of a caller-chosen value.
        control.setLayoutParams(new FrameLayout.LayoutParams(-1, dp(32)));
        control.textSizeDp = 14f;
        addDivider();
        FrameLayout holder = new FrameLayout(getContext());
        holder.setPadding(dp(20), dp(14), dp(20), dp(14));
        holder.addView(control, new FrameLayout.LayoutParams(-1, dp(32)));
        currentSection.addView(holder, new LinearLayout.LayoutParams(-1, -2));
    }
    public final void addDivider() {
        // A section's first child gets no divider, so dividers only separate rows.
        if (currentSection.getChildCount() == 0) {
            return;
        }
        View divider = new View(getContext());
        divider.setBackgroundColor(0x4A3C3C43);
        LinearLayout.LayoutParams params =
                new LinearLayout.LayoutParams(
                        -1, Math.max(1, Math.round(0.5f * density)));
        params.leftMargin = params.rightMargin = dp(20);
        currentSection.addView(divider, params);
    }
    public final TextView addTextRowWithButton(String primaryText, Runnable primaryAction, Runnable secondaryAction) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        TextView label = createTextView(getContext(), primaryText, 17f, -16777216, ZERO);
        row.addView(label, new LinearLayout.LayoutParams(ZERO, -2, 1f));
        row.addView(new StepperLayout(getContext(), primaryAction, secondaryAction));
        addCard(row, 10f);
        // Returns the label so the caller can update its text after the stepper actions run.
        return label;
    }
    public final void addPlainText(String text) {
        addCard(createTextView(getContext(), text, 17f, -16777216, ZERO), 12f);
    }
    public final void addSwitchRow(String label, boolean checked, BooleanListener listener) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(28));
        row.addView(
                createTextView(getContext(), label, 17f, -16777216, ZERO),
                new LinearLayout.LayoutParams(ZERO, -2, 1f));
        SwitchView toggle = new SwitchView(getContext(), checked);
        // The switch's listener is stored in its colorName field as an EventTask wrapping
        // listener.
        toggle.colorName = new EventTask(listener, toggle, 11);
        row.addView(toggle);
        addCard(row, 12f);
    }
    public final void addValueRow(String label, String value, ScoreActivityTask action) {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setMinimumHeight(dp(28));
        row.addView(
                createTextView(getContext(), label, 17f, -16777216, ZERO),
                new LinearLayout.LayoutParams(ZERO, -2, 1f));
        TextView valueView =
                createTextView(getContext(), value, 17f, action != null ? -16745729 : -1724105661, ZERO);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(-2, -2);
        params.leftMargin = dp(10);
        row.addView(valueView, params);
        View card = addCard(row, 12f);
        if (action != null) {
            card.setOnClickListener(new RunnableClickListener(9, action));
            setPressFeedback(card);
        }
    }
}

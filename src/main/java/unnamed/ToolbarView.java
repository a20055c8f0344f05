/*
 * Builds the top toolbar from rounded, elevated cards: two fixed tools, a title header, and a
 * second tool group whose piano-key and annotate entries appear only when ScoreUtil provides them.
 * Compact mode stacks the header above one card that holds every tool at equal width; otherwise a
 * single row holds the left card, a header taking the spare width, and the right card. Tool tiles
 * hand their tool triple to a ClickHandler, and header and badge taps go to NavClickListener
 * instances built with this view.
 */
package unnamed;

import android.content.Context;
import android.graphics.Typeface;
import android.view.Gravity;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;

/** Top toolbar (pill header, grouped card backgrounds). */
public final class ToolbarView extends LinearLayout {
    public final ScoreMenuHandler listener;
    /**
     * Must be set before any tile is built, because createToolItem reads it to pick tile sizes and
     * padding.
     */
    public final boolean compact;

    public ToolbarView(Context ctx, String title, String subtitle, boolean metroOn,
                       int versionCount,
                       boolean compact, ScoreMenuHandler listener) {
        super(ctx);
        this.listener = listener;
        this.compact = compact;
        // Clipping is turned off so children, including the elevation shadows from styleCard, can
        // draw past their bounds and into the padding.
        setClipChildren(false);
        setClipToPadding(false);

        // Each tool is {icon name, label, id}; the id "metro" selects the highlight colour, and
        // the whole triple goes to the tile's ClickHandler.
        String[][] tools = {{"books.vertical", "全部谱子", "library"},{"list.number", "歌单", "list"}};
        ArrayList<String[]> rightTools = new ArrayList<>();
        rightTools.add(new String[]{"metronome", "节拍器", "metro"});
        // These ScoreUtil fields are read only here, so a later change shows up only in a newly
        // built toolbar.
        if (ScoreUtil.pianoTool != null) {
            rightTools.add(new String[]{"pianokeys", "琴控", "keyctl"});
        }
        if (ScoreUtil.annotator != null) {
            rightTools.add(new String[]{"pencil.tip.crop.circle", "标注", "annotate"});
        }
        rightTools.add(new String[]{"ellipsis.circle", "更多", "more"});

        // In these LayoutParams, -1 means match-parent and -2 wrap-content; tiles get width 0 and
        // weight 1 so they split the card evenly.
        if (compact) {
            setOrientation(VERTICAL);
            setPadding(UiStyle.dp(10), UiStyle.dp(8), UiStyle.dp(10), UiStyle.dp(10));
            LayoutParams headerParams = new LayoutParams(-1, -2);
            addView(createHeader(ctx, title, subtitle, versionCount, 52), headerParams);

            LinearLayout utilityCard = new LinearLayout(ctx);
            utilityCard.setPadding(UiStyle.dp(4), UiStyle.dp(2), UiStyle.dp(4), UiStyle.dp(2));
            styleCard(utilityCard, 22);
            for (String[] tool : tools) {
                utilityCard.addView(createToolItem(ctx, tool, false), new LayoutParams(0, -2, 1));
            }
            for (String[] tool : rightTools) {
                utilityCard.addView(createToolItem(ctx, tool, metroOn), new LayoutParams(0, -2, 1));
            }
            LayoutParams utilityParams = new LayoutParams(-1, -2);
            utilityParams.topMargin = UiStyle.dp(8);
            addView(utilityCard, utilityParams);
            return;
        }

        setOrientation(HORIZONTAL);
        setGravity(Gravity.CENTER_VERTICAL);
        setPadding(UiStyle.dp(12), UiStyle.dp(8), UiStyle.dp(12), UiStyle.dp(10));

        LinearLayout utilityCard = new LinearLayout(ctx);
        utilityCard.setPadding(UiStyle.dp(6), 0, UiStyle.dp(6), 0);
        styleCard(utilityCard, 29);
        for (int i = 0; i < 2; i++) {
            utilityCard.addView(createToolItem(ctx, tools[i], false));
        }
        addView(utilityCard, new LayoutParams(-2, -2));

        // Width 0 with weight 1 lets the header take whatever width the two wrap-content cards
        // leave over.
        LayoutParams headerParams = new LayoutParams(0, -2, 1);
        headerParams.leftMargin = headerParams.rightMargin = UiStyle.dp(10);
        addView(createHeader(ctx, title, subtitle, versionCount, 58), headerParams);

        LinearLayout rightCard = new LinearLayout(ctx);
        rightCard.setPadding(UiStyle.dp(6), 0, UiStyle.dp(6), 0);
        styleCard(rightCard, 29);
        for (String[] tool : rightTools) {
            rightCard.addView(createToolItem(ctx, tool, metroOn));
        }
        addView(rightCard, new LayoutParams(-2, -2));
    }

    /**
     * Shared card look: a rounded background in one fixed colour and an elevation of 4 dp,
     * computed as UiStyle.density × 4 pixels.
     */
    public static void styleCard(LinearLayout view, float radius) {
        view.setBackground(UiStyle.createRoundedBackground(
                0xF2F8F8F8, radius));
        view.setElevation(UiStyle.density * 4);
    }

    /**
     * Returns one icon-over-label tile; the metro tile takes the highlight colour while metroOn is
     * true, and every other tile takes the default colour for both icon and label. Minimum size
     * and side padding shrink in compact mode.
     */
    public final LinearLayout createToolItem(Context ctx, String[] tool, boolean metroOn) {
        int color = tool[2].equals("metro") && metroOn
                ? 0xFFFF9500
                : 0xFF007AFF;
        LinearLayout item = new LinearLayout(ctx);
        item.setOrientation(VERTICAL);
        item.setGravity(Gravity.CENTER);
        item.setMinimumWidth(UiStyle.dp(compact ? 44 : 54));
        item.setMinimumHeight(UiStyle.dp(compact ? 54 : 58));
        item.setPadding(UiStyle.dp(compact ? 0 : 4), 0, UiStyle.dp(compact ? 0 : 4), 0);

        item.addView(UiStyle.createIcon(ctx, tool[0], color, 26));
        TextView label = UiStyle.createTextView(ctx, tool[1], 11, color, 0);
        label.setMaxLines(1);
        label.setEllipsize(android.text.TextUtils.TruncateAt.END);
        label.setGravity(Gravity.CENTER);
        LayoutParams labelParams = new LayoutParams(-2, -2);
        labelParams.topMargin = UiStyle.dp(3);
        item.addView(label, labelParams);
        // The label doubles as the content description, so the whole tile is announced by its tool
        // name.
        item.setContentDescription(tool[1]);
        item.setOnClickListener(new ClickHandler(this, tool, 10));
        UiStyle.setPressFeedback(item);
        return item;
    }

    /**
     * Returns the header card with the title over the subtitle, each centred and cut to one line;
     * the corner radius is half the given height, which is also its minimum height in dp. The
     * subtitle uses tabular figures so its digits keep an equal width.
     */
    public final LinearLayout createHeader(Context ctx, String title, String subtitle,
                                           int versionCount, float height) {
        LinearLayout header = new LinearLayout(ctx);
        header.setGravity(Gravity.CENTER);
        header.setMinimumHeight(UiStyle.dp(height));
        header.setPadding(UiStyle.dp(18), UiStyle.dp(4), UiStyle.dp(18), UiStyle.dp(4));
        styleCard(header, height / 2f);
        LinearLayout titleBlock = new LinearLayout(ctx);
        titleBlock.setOrientation(VERTICAL);
        titleBlock.setGravity(Gravity.CENTER_HORIZONTAL);
        TextView titleView = UiStyle.createTextView(ctx, title, 17, 0xFF000000, Typeface.BOLD);
        titleView.setMaxLines(1);
        titleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        titleView.setGravity(Gravity.CENTER);
        titleBlock.addView(titleView,
                new LayoutParams(-2, -2));
        TextView subtitleView = UiStyle.createTextView(ctx, subtitle, 12, 0x993C3C43, 0);
        subtitleView.setMaxLines(1);
        subtitleView.setEllipsize(android.text.TextUtils.TruncateAt.END);
        subtitleView.setFontFeatureSettings("tnum");
        subtitleView.setGravity(Gravity.CENTER);
        LayoutParams subtitleParams = new LayoutParams(-2, -2);
        subtitleParams.topMargin = UiStyle.dp(2);
        titleBlock.addView(subtitleView, subtitleParams);
        header.addView(titleBlock, new LayoutParams(-2, -2, 0));

        // With more than one version, a badge showing the count is added and sends its taps to
        // NavClickListener code 0, and VersionLongClickListener handles long presses on the
        // header.
        if (versionCount > 1) {
            View version = UiStyle.createIconRow(ctx,
                    "square.stack.3d.up", versionCount + " 个版本", 0xFF007AFF, 13);
            version.setPadding(UiStyle.dp(10), UiStyle.dp(6), UiStyle.dp(10), UiStyle.dp(6));
            version.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(
                    0xFF007AFF, 0.12f), 16));
            version.setOnClickListener(new NavClickListener(this, 0));
            UiStyle.setPressFeedback(version);
            LayoutParams versionParams = new LayoutParams(-2, -2);
            versionParams.leftMargin = UiStyle.dp(10);
            header.addView(version, versionParams);
            header.setOnLongClickListener(new VersionLongClickListener(this));
        }
        // Every header sends its taps to NavClickListener code 1; taps on the badge are taken by
        // the badge's own listener.
        header.setOnClickListener(new NavClickListener(this, 1));
        return header;
    }

}

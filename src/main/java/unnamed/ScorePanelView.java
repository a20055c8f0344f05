/*
 * Builds and drives a slide-in side panel that sits over the score activity. It has a full-screen
 * scrim, and above it a white column with a shadow strip on its right edge; the column holds a
 * header toolbar, a footer strip, a body frame and a small caption, and a toast floats over
 * everything. The integer `mode` chooses which page the body shows. `switchMode` clears the
 * header, the footer and the body and rebuilds all three for that mode, and `refresh` simply runs
 * it again. Static fields keep the last search, the chosen hit, the library filter and the list
 * scroll position from one panel instance to the next, so a reopened panel can restore them. Most
 * callbacks are small objects built from this panel plus a numeric code that selects what they do.
 */
package unnamed;

import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.GradientDrawable;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Locale;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ScorePanelView extends FrameLayout {

    /**
     * Last search query, saved by chooseHit from searchText. Mode 1 restores it only when this
     * instance was not given a query of its own and selectedTitle is non-null. It is static, so it
     * outlives the panel that wrote it.
     */
    public static String savedSearch = "";
    /**
     * Display name of the hit opened last. refreshSearchResults matches it with getDisplayName to
     * scroll back to that row after a restore.
     */
    public static String selectedHitId;
    public static String selectedTitle;
    /**
     * Filter text for the library page, shared by all instances. The constructor overwrites it
     * when mode 5 is opened with a non-empty argument. refreshLibraryList always filters with this
     * value, not with the field's live text.
     */
    public static String libraryQuery = "";
    /**
     * Display name the library list should jump to once. refreshLibraryList clears it after one
     * attempt, whether or not a row matched, and the constructor drops it when a mode-5 query is
     * passed in.
     */
    public static String pendingScrollTarget;
    public static String pendingSelection;
    /**
     * First visible library row, captured when switchMode leaves mode 5. A value of -1 means
     * nothing is saved. When it is set, refreshLibraryList reapplies it, clamped to the last row,
     * whenever no scroll target is pending.
     */
    public static int savedListPosition = -1;
    /**
     * Bitmap cache shared by every panel. loadCover looks it up by the same string key it later
     * hands to the background task.
     */
    public static final BitmapMemoryCache coverCache = new BitmapMemoryCache(16777216, 0);
    /**
     * Fixed pool of two threads. Cover loads that miss the cache are queued here, so at most two
     * run at once and the rest wait their turn.
     */
    public static final ExecutorService coverExecutor = Executors.newFixedThreadPool(2);

    public final ScoreActivity activity;
    public final ScoreSession session;
    public final PdfLibrary library;
    /**
     * Current page id. It starts at 0 before the constructor's first switchMode, so that first
     * call never hides the keyboard or saves a list position. Any id without its own case,
     * including 0, shows the setlist.
     */
    public int mode;
    /**
     * Column that holds, top to bottom, the header, a divider, the footer, the weighted body and
     * the caption. Its width is overwritten by updatePanelWidth on every mode switch.
     */
    public final LinearLayout panel;
    /**
     * Gradient strip drawn just past the panel's right edge. Its left margin is kept equal to the
     * panel width so the two always meet.
     */
    public final View shadow;
    public final LinearLayout headerContainer;
    public final LinearLayout footerContainer;
    public final FrameLayout bodyFrame;
    public LinearLayout toolbar;
    /**
     * Library ListView. It exists only while mode 5 shows at least one result. switchMode and the
     * empty-result path set it to null, which makes the next refreshLibraryList build a new list
     * and a new side index.
     */
    public ListView songListView;
    public SectionIndexView sideIndex;
    /**
     * Adapter whose `items` list and `context` map refreshLibraryList fills in place with the flat
     * rows and the section-to-row indexes.
     */
    public ItemListAdapter songAdapter;
    public EditText libraryInput;
    public TextView countLabel;
    public LinearLayout libraryClearButton;
    public TextView chooseFolderButton;
    public TextView scaleLabel;
    public FrameLayout contentArea;

    public EditText searchInput;
    public TextView hintBubble;
    public LinearLayout clearButton;
    public FrameLayout resultsContainer;
    public ReorderScrollView resultsList;
    /**
     * Settings page of the metronome body. It is assigned only in mode 4 and cleared by every
     * switchMode.
     */
    public SettingsPageView currentSheet;
    /**
     * Large tempo readout. It is non-null only while the metronome page is built.
     * updatePlaybackView uses it as its only guard and assumes speedLabel, manualResetRow and
     * playToggle were created alongside it.
     */
    public TextView bpmView;
    public TextView speedLabel;
    public FrameLayout manualResetRow;
    public TextView playToggle;
    public final TextView toastView;
    public ReorderScrollView menuList;
    public ImageView timerIcon;
    /**
     * Query of the search page. It is kept across mode switches within this instance, so going
     * back to mode 1 shows the same text again.
     */
    public String searchText = "";
    public ArrayList<PageInfo> searchResults = new ArrayList<>();
    /**
     * Set once the constructor seeded a query or mode 1 restored a saved one. It stops later
     * rebuilds of mode 1 from restoring savedSearch over the user's text.
     */
    public boolean initialSearchDone;
    /**
     * True only in the rebuild that restored a saved search. While true, refreshSearchResults
     * scrolls to selectedHitId after filling the list.
     */
    public boolean restoringSelection;
    /**
     * Read when mode 15 builds its body and passed to buildVersionList.
     */
    public String pendingQuery; //版本页的查询

    /**
     * Added to library.listeners while this view is attached and removed on detach, so only panels
     * on screen receive library updates.
     */
    public final DelayedAction libraryListener = new DelayedAction(this, 16);
    /**
     * Posted 2500 ms after each toast. showToast removes any earlier posting first, so only the
     * newest toast's timer is left.
     */
    public final DelayedAction hideHintTask = new DelayedAction(this, 17);

    public String pendingText = "";

    /**
     * Constructs the fixed frame: scrim, shadow, panel, then toast. Child order decides stacking,
     * so the toast added last sits above everything. After that it applies the mode-specific
     * argument and builds the first page with switchMode.
     */
    public ScorePanelView(int mode, ScoreActivity activity, String arg) {
        super(activity);
        this.activity = activity;
        this.session = activity.player;
        this.library = PdfLibrary.instance;

        // Full-size view under the panel. Taps outside the column land here and go to the activity
        // listener with code 0.
        View scrim = new View(activity);
        scrim.setOnClickListener(new ScoreClickListener(activity, 0));
        addView(scrim, new FrameLayout.LayoutParams(-1, -1));

        panel = new LinearLayout(activity);
        panel.setOrientation(LinearLayout.VERTICAL);
        panel.setBackgroundColor(0xFFFFFFFF);
        // Making the panel clickable means taps on its empty areas are consumed by it and never
        // fall through to the scrim behind it.
        panel.setClickable(true);

        shadow = new View(activity);
        shadow.setBackground(new GradientDrawable(GradientDrawable.Orientation.LEFT_RIGHT,
            new int[]{0x33000000, 0x00000000}));

        // The starting widths of 14 dp and 470 dp are placeholders. updatePanelWidth, run from
        // switchMode, sets the panel width and moves the shadow's left margin to that width.
        addView(shadow, new FrameLayout.LayoutParams(UiStyle.dp(14), -1));
        addView(panel, new FrameLayout.LayoutParams(UiStyle.dp(470), -1));

        headerContainer = new LinearLayout(activity);
        headerContainer.setOrientation(LinearLayout.VERTICAL);
        panel.addView(headerContainer, new LinearLayout.LayoutParams(-1, -2));

        panel.addView(UiStyle.createDivider(activity));

        footerContainer = new LinearLayout(activity);
        footerContainer.setOrientation(LinearLayout.VERTICAL);
        panel.addView(footerContainer, new LinearLayout.LayoutParams(-1, -2));

        bodyFrame = new FrameLayout(activity);
        // Height 0 with weight 1 gives the body all the height left after the header, footer,
        // divider and bottom caption.
        panel.addView(bodyFrame, new LinearLayout.LayoutParams(-1, 0, 1));

        TextView titleBar = UiStyle.createTextView(activity, "乐手看谱器 v1.0", 11, 0x4D3C3C43, 0);
        titleBar.setGravity(Gravity.CENTER);
        titleBar.setPadding(UiStyle.dp(6), UiStyle.dp(6), UiStyle.dp(6), UiStyle.dp(6));
        panel.addView(titleBar, new LinearLayout.LayoutParams(-1, -2));

        // Toast overlay, hidden until showToast. It is anchored 40 dp above the bottom and centred
        // horizontally.
        toastView = UiStyle.createTextView(activity, "", 17, 0xFFFFFFFF, 0);
        toastView.setGravity(Gravity.CENTER);
        toastView.setBackground(UiStyle.createRoundedBackground(0xC7000000, 16));
        toastView.setPadding(UiStyle.dp(18), UiStyle.dp(10), UiStyle.dp(18), UiStyle.dp(10));
        toastView.setVisibility(GONE);
        FrameLayout.LayoutParams tp = new FrameLayout.LayoutParams(-2, -2, Gravity.BOTTOM | Gravity.CENTER_HORIZONTAL);
        tp.bottomMargin = UiStyle.dp(40);
        tp.leftMargin = tp.rightMargin = UiStyle.dp(16);
        addView(toastView, tp);

        // A seeded search sets initialSearchDone before switchMode, so the mode 1 branch skips
        // restoring savedSearch. runSearch must wait until after switchMode because
        // resultsContainer does not exist before then, and refreshSearchResults returns early
        // without it. During that gap the page briefly renders with an empty result list.
        if (mode == 1 && !arg.isEmpty()) {
            searchText = arg;
            initialSearchDone = true;
        }
        // A library query passed in replaces the shared filter. Clearing the scroll target lets
        // the filtered list open without jumping to a row picked earlier.
        if (mode == 5 && !arg.isEmpty()) {
            libraryQuery = arg;
            pendingScrollTarget = null;
        }
        // Must be stored before switchMode, since case 15 reads pendingQuery while building its
        // body.
        if (mode == 15) pendingQuery = arg;
        switchMode(mode);
        if (mode == 1 && !arg.isEmpty()) runSearch();
    }

    /**
     * Builds a fixed-size cover tile of 210 × 290 dp times scale. Example: a scale of 0.22857143
     * gives 48 × about 66 dp. A centred placeholder icon sits under a full-size CoverImageView
     * that receives that placeholder. The image view is stored in the tile's tag so callers can
     * load into it.
     */
    public static FrameLayout createCoverTile(Context ctx, float scale, ActionRunnable onClick) {
        FrameLayout tile = new FrameLayout(ctx);
        tile.setBackground(UiStyle.createStrokedBackground(0xFFF2F2F7, 4, 0x4A3C3C43, 0.5f));
        tile.setLayoutParams(new LinearLayout.LayoutParams(UiStyle.dp(210.0f * scale), UiStyle.dp(scale * 290.0f)));
        ImageView placeholder = UiStyle.createIcon(ctx, "queue_music", 0x4D3C3C43, 28);
        tile.addView(placeholder, new FrameLayout.LayoutParams(UiStyle.dp(28), UiStyle.dp(28), Gravity.CENTER));
        ImageView cover = new BitmapHidingImageView(ctx, placeholder);
        cover.setScaleType(ImageView.ScaleType.FIT_CENTER);
        tile.addView(cover, new FrameLayout.LayoutParams(-1, -1));
        // 封面图放在 tag 里，调用方取出来再加载
        tile.setTag(cover);
        // With a null action the tile has no click listener of its own, which the history and
        // setlist rows rely on so taps reach the row.
        if (onClick != null) tile.setOnClickListener(new RunnableClickListener(7, onClick));
        return tile;
    }

    /**
     * Rebuilds the whole panel for a page. The order matters. The keyboard is hidden and the
     * library scroll position saved while the old views still exist. The mode is updated before
     * width, toolbar and footer are rebuilt, because all three read it. Stale per-page references
     * are dropped before the new body is built and added.
     */
    public final void switchMode(int mode) {
        // The keyboard is hidden only when leaving a text-entry page for a different mode;
        // refreshing the same page keeps it open.
        if ((this.mode == 1 || this.mode == 5) && mode != this.mode) hideKeyboard();
        // This has to run before songListView is set to null two lines below, or the position
        // would be lost.
        if (this.mode == 5 && songListView != null)
            savedListPosition = songListView.getFirstVisiblePosition();
        this.mode = mode;
        // These point into the old body. Clearing them makes guards such as updatePlaybackView's
        // bpmView check skip detached views. Other page fields stay set, so their users guard on
        // mode as well.
        menuList = null;
        songListView = null;
        currentSheet = null;
        bpmView = null;
        updatePanelWidth();
        rebuildToolbar();
        rebuildHeaderSections();
        bodyFrame.removeAllViews();
        ViewGroup body;

        switch (mode) {
            // Search page: a rounded search bar with icon, field and clear button, above a results
            // container that refreshSearchResults fills.
            case 1: { // 搜谱
                Context ctx = getContext();
                LinearLayout root = new LinearLayout(ctx);
                root.setOrientation(LinearLayout.VERTICAL);
                LinearLayout searchBar = new LinearLayout(ctx);
                searchBar.setGravity(Gravity.CENTER_VERTICAL);
                searchBar.setPadding(UiStyle.dp(12), UiStyle.dp(12), UiStyle.dp(12), UiStyle.dp(12));
                searchBar.setBackground(UiStyle.createRoundedBackground(0xFFF2F2F7, 10));
                searchBar.setOnClickListener(new ListClickListener(this, 0));
                searchBar.addView(UiStyle.createLargeIcon(ctx, "search", 0x993C3C43, 19));
                searchInput = createSearchField(ctx, "歌名或拼音首字母");
                searchBar.addView(searchInput, new LinearLayout.LayoutParams(0, -2, 1));
                LinearLayout clear = UiStyle.createIconRow(ctx, "cancel", null, 0x4D3C3C43, 22);
                clearButton = clear;
                clear.setOnClickListener(new ListClickListener(this, 1));
                LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
                cp.leftMargin = UiStyle.dp(8);
                searchBar.addView(clear, cp);
                LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(-1, -2);
                sbp.setMargins(UiStyle.dp(14), UiStyle.dp(14), UiStyle.dp(14), UiStyle.dp(10));
                root.addView(searchBar, sbp);
                resultsContainer = new FrameLayout(ctx);
                root.addView(resultsContainer, new LinearLayout.LayoutParams(-1, 0, 1));
                // 从看谱回来时恢复上次的搜索和选中项
                boolean restore = !initialSearchDone && !savedSearch.isEmpty() && selectedTitle != null;
                if (restore) {
                    initialSearchDone = true;
                    restoringSelection = true;
                    searchText = savedSearch;
                    searchResults = library.suggest(searchText);
                } else {
                    restoringSelection = false;
                }
                // The text is set before the watcher is attached, so putting the stored query back
                // into the field does not fire a text-change callback.
                searchInput.setText(searchText);
                searchInput.setSelection(searchText.length());
                searchInput.addTextChangedListener(new SearchTextWatcher(this, 1));
                // Replaces the editor listener that createSearchField installed with code 1, so
                // the search field uses code 0 instead.
                searchInput.setOnEditorActionListener(new EditorActionListener(this, 0));
                clearButton.setVisibility(searchText.isEmpty() ? GONE : VISIBLE);
                refreshSearchResults();
                // The delayed action is posted only on a fresh, empty search page; a restored or
                // seeded query skips it.
                if (!restore && searchText.isEmpty()) postDelayed(new DelayedAction(this, 14), 150);
                body = root;
                break;}
            case 2: {
                body = ScoreUtil.buildSettingsPanel(this);
                break;}
            case 3: { // 切换歌单
                body = buildSetlistPicker();
                break;}
            // Metronome page: an on/off switch, the current song header, a large tempo readout,
            // step buttons, a tap-tempo button, a reset row and a start/stop row. The detailed
            // settings follow only when the metronome is on.
            case 4: { // 节拍器
                Context ctx = getContext();
                Metronome tempo = activity.tempo;
                SettingsPageView page = new SettingsPageView(ctx);
                currentSheet = page;
                page.addSpacer();
                page.addSwitchRow("\u8282\u62cd\u5668", tempo.metronomeOn, new ToggleCallback(this, tempo, 0));
                // currentSong may be null, in which case the header shows only its fixed prefix.
                SongEntry song = session.activeSong();
                page.addHeader("\u8fd9\u9996\uff1a" + (song == null ? "" : song.title));
                LinearLayout bpmRow = new LinearLayout(ctx);
                bpmRow.setGravity(Gravity.CENTER_VERTICAL);
                // Created empty and filled by updatePlaybackView at the end of this case. The tnum
                // feature gives digits fixed widths, so the number does not shift as the tempo
                // changes.
                bpmView = UiStyle.createTextView(ctx, "", 40, 0xFF000000, 2);
                bpmView.setFontFeatureSettings("tnum");
                bpmRow.addView(bpmView);
                bpmRow.addView(UiStyle.createSpacer(ctx));
                LinearLayout speedCol = new LinearLayout(ctx);
                speedCol.setOrientation(LinearLayout.VERTICAL);
                speedCol.setGravity(Gravity.END);
                LinearLayout inputSpeed = UiStyle.createIconRow(ctx, "keyboard", "\u8f93\u5165\u901f\u5ea6", 0xFF000000, 17);
                ((TextView) inputSpeed.getChildAt(1)).setTypeface(UiStyle.mediumTypeface);
                UiStyle.tintIcon((ImageView) inputSpeed.getChildAt(0), 0xFF007AFF);
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, -2);
                ip.gravity = Gravity.END;
                speedCol.addView(inputSpeed, ip);
                speedLabel = UiStyle.createTextView(ctx, "", 13, 0x993C3C43, 0);
                speedLabel.setGravity(Gravity.END);
                LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                lp.gravity = Gravity.END;
                lp.topMargin = UiStyle.dp(4);
                speedCol.addView(speedLabel, lp);
                bpmRow.addView(speedCol);
                bpmRow.setOnClickListener(new ListClickListener(this, 14));
                page.addCard(bpmRow, 12);
                LinearLayout stepRow = new LinearLayout(ctx);
                // Labels come from prepending "+" only to positive steps, because negative ints
                // already carry their sign: -5, -1, 1 and 5 become "-5", "-1", "+1" and "+5".
                int[] steps = {-5, -1, 1, 5};
                for (int i = 0; i < 4; i++) {
                    int step = steps[i];
                    TextView button = UiStyle.createTextView(ctx, (step > 0 ? "+" : "") + step, 20, 0xFF007AFF, 0);
                    button.setGravity(Gravity.CENTER);
                    button.setBackground(UiStyle.createRoundedBackground(0x1F767680, 18));
                    button.setPadding(UiStyle.dp(14), 0, UiStyle.dp(14), 0);
                    button.setOnClickListener(new ValueClickListener(tempo, step, 0));
                    UiStyle.setPressFeedback(button);
                    LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, UiStyle.dp(36));
                    sp.rightMargin = UiStyle.dp(10);
                    stepRow.addView(button, sp);
                }
                page.addCard(stepRow, 10);
                TextView tapButton = UiStyle.createTextView(ctx, "\u8ddf\u7740\u6b4c\u70b9\u51e0\u4e0b\u6d4b\u901f", 17, 0xFFFFFFFF, 0);
                tapButton.setGravity(Gravity.CENTER);
                tapButton.setBackground(UiStyle.createRoundedBackground(0xFF007AFF, 24));
                tapButton.setOnClickListener(new BpmClickListener(tempo, 0));
                UiStyle.setPressFeedback(tapButton);
                int tapHeight = UiStyle.dp(48);
                // page.group is written to directly after ensureGroup, not through an add helper,
                // so the tap button sits in its own frame with 20/10 dp padding at a fixed 48 dp
                // height.
                page.ensureGroup();
                FrameLayout tapFrame = new FrameLayout(page.getContext());
                tapFrame.setPadding(UiStyle.dp(20), UiStyle.dp(10), UiStyle.dp(20), UiStyle.dp(10));
                tapFrame.addView(tapButton, new FrameLayout.LayoutParams(-1, tapHeight));
                page.currentSection.addView(tapFrame, new LinearLayout.LayoutParams(-1, -2));
                TextView clearManual = UiStyle.createTextView(ctx, "\u6e05\u6389\u8fd9\u9996\u624b\u52a8\u8bbe\u7684\u901f\u5ea6", 17, 0xFF007AFF, 0);
                clearManual.setOnClickListener(new BpmClickListener(tempo, 1));
                // The wrapper returned by addPadded is kept so updatePlaybackView can show the
                // reset row only for a manually set tempo.
                manualResetRow = page.addCard(clearManual, 14);
                playToggle = UiStyle.createTextView(ctx, "", 20, 0xFF007AFF, 2);
                playToggle.setOnClickListener(new BpmClickListener(tempo, 2));
                page.addCard(playToggle, 14);
                // The page is built once per switchMode, so this section appears or disappears
                // only when the page is built again.
                if (tempo.metronomeOn) {
                    page.addHeader("\u8bbe\u7f6e");
                    page.addSwitchRow("\u58f0\u97f3", tempo.soundOn, new MetronomeToggleListener(tempo, 0));
                    page.addSwitchRow("\u5c4f\u5e55\u4e0a\u4e0b\u6cbf\u95ea\u5149", tempo.flashOn, new MetronomeToggleListener(tempo, 1));
                    // The selected segment is the position of the current subdivision in the
                    // sorted array; for example, 3 gives index 2. An unknown value such as 6 makes
                    // binarySearch return -5, and Math.max turns that into the first segment.
                    int[] subdivisions = {1, 2, 3, 4};
                    SegmentedControl2 subdivision = new SegmentedControl2(ctx,
                        new String[]{"\u4e0d\u7ec6\u5206", "\u516b\u5206 \u4e00\u5927\u4e00\u5c0f", "\u4e09\u8fde", "\u5341\u516d\u5206"},
                        Math.max(0, Arrays.binarySearch(subdivisions, tempo.subdivisions)));
                    subdivision.onChange = new DispatchTask2(tempo, subdivisions, subdivision);
                    page.addWidgetRow(subdivision);
                    page.addSwitchRow("\u7b2c\u4e00\u62cd\u52a0\u91cd\uff08\u6a59\u8272\u3001\u58f0\u97f3\u9ad8\uff09",
                        tempo.accentOn, new ToggleCallback(this, tempo, 1));
                    if (tempo.accentOn) {
                        // A one-element array lets both step listeners, created before addStepper
                        // returns, reach the label it returns.
                        TextView[] beats = new TextView[1];
                        beats[0] = page.addTextRowWithButton("\u6bcf\u5c0f\u8282 " + tempo.beats + " \u62cd",
                            new SlotNudgeTask(this, beats, 0), new SlotNudgeTask(this, beats, 1));
                    }
                    page.addSpacer();
                    page.addCaption("\u5f00\u7740\u65f6\u5de6\u4e0b\u89d2\u6709\u300c\u2669\u300d\u6309\u94ae\uff0c\u70b9\u4e00\u4e0b\u5f00\u59cb\u3001\u518d\u70b9\u505c\uff1b\u6362\u6b4c\u81ea\u52a8\u505c\u3002\u901f\u5ea6\u5728\u8fd9\u91cc\u6539\u4e00\u6b21\uff0c\u8fd9\u9996\u6b4c\u4ee5\u540e\u90fd\u8bb0\u5f97\u3002");
                }
                updatePlaybackView();
                body = page;
                break;}
            // Library page: a search bar, a row with the thumbnail-search and import buttons, a
            // count and folder row, then contentArea, which refreshLibraryList fills.
            case 5: { // 全部谱子
                Context ctx = getContext();
                LinearLayout root = new LinearLayout(ctx);
                root.setOrientation(LinearLayout.VERTICAL);
                LinearLayout searchBar = new LinearLayout(ctx);
                searchBar.setGravity(Gravity.CENTER_VERTICAL);
                searchBar.setPadding(UiStyle.dp(10), UiStyle.dp(10), UiStyle.dp(10), UiStyle.dp(10));
                searchBar.setBackground(UiStyle.createRoundedBackground(0xFFF2F2F7, 10));
                searchBar.addView(UiStyle.createLargeIcon(ctx, "search", 0x993C3C43, 19));
                libraryInput = createSearchField(ctx, "歌名 / 拼音首字母（如 ylxb）");
                searchBar.addView(libraryInput, new LinearLayout.LayoutParams(0, -2, 1));
                searchBar.setOnClickListener(new ListClickListener(this, 15));
                libraryClearButton = UiStyle.createIconRow(ctx, "cancel", null, 0x4D3C3C43, 20);
                libraryClearButton.setOnClickListener(new ListClickListener(this, 16));
                searchBar.addView(libraryClearButton);
                LinearLayout.LayoutParams sbp = new LinearLayout.LayoutParams(-1, -2);
                sbp.setMargins(UiStyle.dp(14), UiStyle.dp(10), UiStyle.dp(14), UiStyle.dp(6));
                root.addView(searchBar, sbp);
                LinearLayout thumbRow = new LinearLayout(ctx);
                LinearLayout thumbButton = UiStyle.createIconRow(ctx, "search", "搜谱（看小图）",
 0xFF007AFF, 15);
                ((TextView) thumbButton.getChildAt(1)).setTypeface(UiStyle.mediumTypeface);
                thumbButton.setGravity(Gravity.CENTER);
                thumbButton.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(0xFF007AFF, 0.12f), 10));
                thumbButton.setOnClickListener(new ListClickListener(this, 17));
                thumbRow.addView(thumbButton, new LinearLayout.LayoutParams(0, UiStyle.dp(40), 1));
                LinearLayout importButton = UiStyle.createIconRow(ctx, "add", "导入",
 0xFF007AFF, 15);
                ((TextView)importButton.getChildAt(1)).setTypeface(UiStyle.mediumTypeface);
                importButton.setGravity(Gravity.CENTER);
                importButton.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(0xFF007AFF, 0.12f), 10));
                importButton.setPadding(UiStyle.dp(14), 0, UiStyle.dp(14), 0);
                importButton.setOnClickListener(new ListClickListener(this, 18));
                LinearLayout.LayoutParams ip = new LinearLayout.LayoutParams(-2, UiStyle.dp(40));
                ip.leftMargin = UiStyle.dp(10);
                thumbRow.addView(importButton, ip);
                LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(-1, -2);
                tp.setMargins(UiStyle.dp(14), 0, UiStyle.dp(14), UiStyle.dp(6));
                root.addView(thumbRow, tp);
                LinearLayout hintRow = new LinearLayout(ctx);
                hintRow.setGravity(Gravity.CENTER_VERTICAL);
                hintRow.setPadding(UiStyle.dp(16), 0, UiStyle.dp(16), UiStyle.dp(4));
                countLabel = UiStyle.createTextView(ctx, "", 13, 0x993C3C43, 0);
                hintRow.addView(countLabel);
                hintRow.addView(UiStyle.createSpacer(ctx));
                chooseFolderButton = UiStyle.createTextView(ctx,
 "选择放谱的文件夹", 13, 0xFF007AFF, 0);
                chooseFolderButton.setOnClickListener(new ListClickListener(this, 19));
                UiStyle.setPressFeedback(chooseFolderButton);
                hintRow.addView(chooseFolderButton);
                root.addView(hintRow);
                root.addView(UiStyle.createDivider(ctx));
                contentArea = new FrameLayout(ctx);
                root.addView(contentArea, new LinearLayout.LayoutParams(-1, 0, 1));
                // Loads the shared query before attaching the watcher, so restoring the field does
                // not count as an edit.
                libraryInput.setText(libraryQuery);
                libraryInput.setSelection(libraryQuery.length());
                libraryInput.addTextChangedListener(new SearchTextWatcher(this, 0));
                refreshLibraryList();
                body = root;
                break;}
            // The settings link row is added only if following was already enabled when the page
            // was built.
            case 6: { // 本机跟谱
                SettingsPageView page = new SettingsPageView(getContext());
                page.addHeader("\u8ddf\u8c31");
                page.addSwitchRow("\u8ddf\u8c31\uff08\u8c31\u5b50\u5e95\u4e0b\u7684\u300c\u5f85\u547d\u300d\u6309\u94ae\uff09",
                    ScoreUtil.isFollowOn(), new PrefToggleListener(this, 0));
                if (ScoreUtil.isFollowOn()) {
                    page.addLinkRow("\u8ddf\u8c31\u8bbe\u7f6e", new DelayedAction(this, 0));
                }
                page.addNote("\u70b9\u300c\u5f85\u547d\u300d\u2192 \u70b9\u8981\u5f00\u59cb\u7684\u5c0f\u8282 \u2192 \u8e29\u7ffb\u8c31\u5668\u8e0f\u677f\uff08\u6216\u70b9\u5c4f\u5e55\uff09\u5f00\u59cb\uff0c\u5149\u6807\u8ddf\u7740\u8d70\uff0c\u9047\u5230\u53cd\u590d\u3001\u623f\u5b50\u3001D.S. \u81ea\u52a8\u8df3");
                body = page;
                break;}
            case 7: { // 跟谱设置
                Context ctx = getContext();
                Metronome tempo = activity.tempo;
                SettingsPageView page = new SettingsPageView(ctx);
                page.addHeader("开始和结束");
                // Segment 0 is chosen when isPickMeasure3On is true, otherwise segment 1.
                SegmentedControl2 startWay = new SegmentedControl2(ctx, new String[]{"踩踏板开始", "点屏幕开始"},
                    ScoreUtil.isPickMeasure3On() ? 0 : 1);
                startWay.onChange = new FollowStatusTask(startWay, this, 0);
                page.addWidgetRow(startWay);
                page.addPlainText("在第一页点「待命」停在");
                // The stored start choice defaults to 1 and is clamped to 0..2, so a stored 5
                // shows the third segment and -1 shows the first.
                SegmentedControl2 startPick = new SegmentedControl2(ctx,
                    new String[]{"第一小节", "第二行（跳过前奏）", "自己定第几小节"},
                    Math.min(2, Math.max(0, ScoreUtil.getIntPref(1, "followStandbyStart"))));
                startPick.onChange = new FollowStatusTask(startPick, this, 1);
                page.addWidgetRow(startPick);
                page.addCaption("翻到后面的页再点「待命」，从屏幕上最靠上的一行第一小节开始。");
                // The bar stepper checks the raw stored value, so it appears only when that value
                // is exactly 2, not merely when the third segment is shown.
                if (ScoreUtil.getIntPref(1, "followStandbyStart") == 2) {
                    TextView[] bars = new TextView[1];
                    bars[0] = page.addTextRowWithButton("\u4ece\u7b2c " + ScoreUtil.getStandbyBarCount() + " \u5c0f\u8282\u5f00\u59cb",
 new FollowBarUpdater(bars, 0), new FollowBarUpdater(bars, 1));
                    page.addCaption("从谱子第一页第一小节数起，算 1。数超了就停在最后一小节；有反复停在第一遍那里。");}
                page.addCaption(ScoreUtil.isPickMeasure3On()
 ? "\u70b9\u300c\u5f85\u547d\u300d\u2192 \u9ed8\u8ba4\u505c\u5728" + ScoreUtil.getStandbyStartLabel()
 + "\uff08\u8981\u6362\u5c31\u70b9\u522b\u7684\u5c0f\u8282\uff09\u2192 \u5f39\u5230\u90a3\u5c0f\u8282\u8e29\u4e00\u4e0b\u7ffb\u8c31\u5668\u8e0f\u677f\u3002"
 : "\u70b9\u300c\u5f85\u547d\u300d\u2192 \u9ed8\u8ba4\u4ece" + ScoreUtil.getStandbyStartLabel()
 + "\u5f00\u59cb\uff08\u8981\u6362\u70b9\u300c\u6539\u4f4d\u7f6e\u300d\u518d\u70b9\u5c0f\u8282\uff09\u2192 \u5f39\u5230\u90a3\u91cc\u70b9\u4e00\u4e0b\u5c4f\u5e55\u3002");
                // Shown only for the second start choice. The array is sorted 0..4, so
                // binarySearch finds the stored beat count; anything outside that range selects
                // segment 0.
                if (!ScoreUtil.isPickMeasure3On()) {
                    int[] leadSteps = {0, 1, 2, 3, 4};
                    SegmentedControl2 lead3From = new SegmentedControl2(ctx,
 new String[]{"点了就走", "过 1 拍", "过 2 拍", "过 3 拍", "过 4 拍"},
 Math.max(0, Arrays.binarySearch(leadSteps, ScoreUtil.getIntPref(0, "followLeadBeats3"))));
                    lead3From.onChange = new FollowLogTask(leadSteps, lead3From, 1);
                    page.addWidgetRow(lead3From);}
                page.addSwitchRow("打开谱子就自动待命", ScoreUtil.getBoolPref("followAutoArm2", false), new ActionItem(10));
                page.addSwitchRow("走完这首自动换下一首", ScoreUtil.getBoolPref("followAutoNext2", false), new ActionItem(11));
                page.addHeader("光标");
                // Defaults to the third segment and clamps any stored value into 0..2.
                SegmentedControl2 cursorStyle = new SegmentedControl2(ctx, new String[]{"光标", "小节底色", "两个都要"},
                    Math.min(2, Math.max(0, ScoreUtil.getIntPref(2, "followStyle2"))));
                cursorStyle.onChange = new DelayedAction2(cursorStyle, 3);
                page.addWidgetRow(cursorStyle);
                TextView[] beats = new TextView[1];
                beats[0] = page.addTextRowWithButton("每小节 " + tempo.beats + " 拍",
 new StepClickRunnable(tempo, beats, 0), new StepClickRunnable(tempo, beats, 1));
                page.addPlainText("翻页 / 往回跳时提前多少");
                // Segment order maps to stored values 0, 3, 1, 2. The array is not sorted, so the
                // reverse lookup uses indexOf on a list in the same order. A stored 1 selects
                // segment 2, the default 3 selects segment 1, and an unknown value gives -1, which
                // becomes 0.
                int[] steps = {0, 3, 1, 2};
                SegmentedControl2 turnEarly = new SegmentedControl2(ctx,
 new String[]{"不提前", "提前半秒", "提前半小节", "提前一小节"},
 Math.max(0, Arrays.asList(0, 3, 1, 2).indexOf(ScoreUtil.getIntPref(3, "followTurnEarly2"))));
                turnEarly.onChange = new FollowLogTask(steps, turnEarly, 0);
                page.addWidgetRow(turnEarly);
                page.addCaption("跟谱走到一页最后、或遇到反复要跳回前面时，谱子提前多久翻过去，"
 + "好先看到下一段开头。跟怎么开始没关系。");
                page.addSwitchRow("跟谱时谱子慢慢往上滚（提前看到下一行）", ScoreUtil.getBoolPref("followScroll", false), new ActionItem(8));
                page.addSwitchRow("跟谱时同时开节拍器", ScoreUtil.isMetro2On(), new ActionItem(9));
                page.addNote("速度：「节拍器」里设这首的速度。走错了点谱上哪个小节，光标就从那接着走。");
                body = page;
                break;}
            // Library settings: counts, import and folder rows, cleanup rows, and an optional
            // reset of the app's own files.
            case 8: { // 谱库设置
                PdfLibrary lib = PdfLibrary.instance;
                Context ctx = getContext();
                SettingsPageView page = new SettingsPageView(ctx);
                page.addHeader("谱库");
                page.addPlainText("谱库里有 " + lib.size() + " 份谱" + (lib.loading ? "（正在列文件夹…）" : ""));
                page.addActionRow("save_alt", "导入 PDF 谱子（可以一次选好几份，图片也行）", new ScoreActivityTask(activity, 0));
                // The folder row's count is the total minus the app's own files. For example, 120
                // scores of which 20 are the app's own shows 100. An empty treeName shows an
                // ellipsis in its place.
                page.addValueRow(PdfLibrary.hasLibFolder()
 ? "文件夹：" + (lib.treeName.isEmpty() ? "…" : lib.treeName) + "（"
+ (lib.size() - ScoreUtil.countMyFiles(lib)) + " 份）" : "也可以选一个放谱的文件夹",
 PdfLibrary.hasLibFolder() ? "换文件夹" : "选择", new ScoreActivityTask(activity, 1));
                if (PdfLibrary.hasLibFolder()) {
                    page.addActionRow(null, "不再用这个文件夹", new HiddenHitsTask(lib, this, 0));}
                // A non-empty folder summary is shown in orange below the folder rows.
                if (!lib.treeSummary.isEmpty()) {
                    TextView sum = UiStyle.createTextView(ctx, lib.treeSummary, 13, 0xFFFF9500, 0);
                    page.addCard(sum, 12);}
                page.addCaption("\u5bfc\u5165\u7684\u8c31\u5b58\u5728 App \u81ea\u5df1\u7684\u8c31\u5e93\u91cc\uff1b\u9009\u7684\u6587\u4ef6\u5939\u53ea\u662f\u8bfb\uff0c\u91cc\u9762\u7684\u6587\u4ef6\u4e0d\u4f1a\u88ab\u6539\u52a8\uff0c\u5b50\u6587\u4ef6\u5939\u91cc\u7684\u8c31\u4e5f\u7b97\u3002\u522b\u7684 App\uff08\u5fae\u4fe1\u3001\u6587\u4ef6\u7ba1\u7406\uff09\u91cc\u70b9\u300c\u5206\u4eab\u300d\u6216\u300c\u7528\u5176\u4ed6\u5e94\u7528\u6253\u5f00\u300d\u2192 \u4e50\u624b\u770b\u8c31\u5668\uff0c\u4e5f\u80fd\u76f4\u63a5\u6253\u5f00\u3002\u5728\u300c\u5168\u90e8\u8c31\u5b50\u300d\u91cc\u6309\u4f4f\u4e00\u4efd\u8c31\u53ef\u4ee5\u6539\u540d\u3001\u5220\u9664\u3002");
                page.addHeader("清理");
                page.addActionRow("delete_sweep", "清理看过的谱留下的缓存（"
                    + ScoreUtil.formatFileSize(ScoreUtil.dirSize(activity.player.pdfDir)) + "）",
                    new PdfCacheCleaner(activity, this, 0));
                page.addCaption("只清掉歌单、最近看过都用不到的缓存；谱库里的谱和歌单不动。");
                // The restore row appears only when at least one hit is hidden, and its label
                // includes that count.
                int hit = PdfLibrary.loadHiddenHits().size();
                if (hit > 0) {
                    page.addActionRow(null, "恢复左滑删掉的 " + hit + " 份谱",
 new HiddenHitsTask(lib, this, 1));}
                // Adds up the sizes of files whose tag starts with "my/" and appends them to the
                // label, which then reads count, then formatted size, inside the brackets.
                int mine = ScoreUtil.countMyFiles(lib);
                if (mine > 0) {
                    StringBuilder label = new StringBuilder("清空 App 自己的谱库（").append(mine).append(" 份，");
                    long sz = 0L;
                    for (ImportedFile f : (ArrayList<ImportedFile>) lib.files)
                        if (f.tag.startsWith("my/")) sz += f.size;
                    page.addActionRow(null, label.append(ScoreUtil.formatFileSize(sz)).append("）").toString(),
 new DialogTask(ctx, mine, activity, this, lib));}
                body = page;
                break;}
            // Display mode page. The stored view mode maps to segments as 0 → 0, 2 → 1 and
            // anything else → 2; vmap maps a chosen segment back, so segment 2 stores 1.
            case 9: { // 看谱方式
                Context ctx = getContext();
                SettingsPageView page = new SettingsPageView(ctx);
                page.addHeader("看谱方式");
                int[] vmap = {0, 2, 1};
                SegmentedControl2 mode2 = new SegmentedControl2(ctx,
                        new String[]{"一页一页翻", "上下接着", "上下滚动（放大）"},
                        ScoreUtil.getViewMode() == 0 ? 0
 : ScoreUtil.getViewMode() == 2 ? 1 : 2);
                mode2.onChange = new FollowLogTask(vmap, mode2, 2);
                page.addWidgetRow(mode2);
                page.addCaption("\u7ffb\u8c31\u5668\u8e0f\u677f\u3001\u70b9\u5c4f\u5e55\u5de6\u53f3\u4e24\u8fb9\uff1a\u5f80\u540e/\u5f80\u524d\u7ffb\uff08\u6eda\u4e00\u5c4f\uff09\uff0c\u5230\u5934\u6362\u4e0b\u4e00\u9996\u3002");
                page.addHeader("点屏幕中间");
                page.addSwitchRow("点屏幕中间直接打开歌单（不弹顶栏）",
                        ScoreUtil.getBoolPref("centerDirect", false), new PrefToggleListener(this, 1));
                // Both hints depend on the stored flag at build time, so changing the switch shows
                // the other hint only after a rebuild.
                page.addCaption(ScoreUtil.getBoolPref("centerDirect", false)
                    ? "点中间马上出歌单，少点一下。歌单顶上有「全部谱子」「更多」。"
 : "点中间先出顶栏，再点中间收起。");
                page.addHeader("搜谱");
                // The switch shows the opposite of the stored hideTempPlus flag, so an absent flag
                // shows it on.
                page.addSwitchRow("看谱时右上角显示 ＋（排歌单时开，演出时关）",
                    !UiStyle.prefs.getBoolean("hideTempPlus", false), new ScoreMenuHandler(activity, 0));
                page.addHeader("歌单");
                page.addSwitchRow("把调印在谱子上", ScoreUtil.getBoolPref("stampKey", true), new ActionItem(12));
                page.addSwitchRow("最后一页印「下一首」", ScoreUtil.getBoolPref("stampNext", true), new ActionItem(13));
                page.addCaption("歌单里写了调的歌，第一页右上角印上调；最后一页底下印下一首歌名和调。"
                    + "只是显示，谱子文件不改。");
                body = page;
                break;}
            // Help page made of intro sections. The last two sections are added only when their
            // feature objects are non-null, and the setlist section gets null as its fifth item
            // when scoreLoader is absent.
            case 10: { // 使用帮助
                Context ctx = getContext();
                SettingsPageView page = new SettingsPageView(ctx);
                ScoreUtil.addIntroSection(this, page, "\u5bfc\u5165\u8c31\u5b50\u4e0e\u5feb\u901f\u641c\u8c31", "help/help_library.jpg",
 "1. \u5bfc\u5165\uff1a\u70b9\u770b\u8c31\u753b\u9762\u4e2d\u95f4 \u2192\u300c\u5168\u90e8\u8c31\u5b50\u300d\u2192 \u53f3\u4e0a\u300c\uff0b \u5bfc\u5165\u300d\u2192\u300c\u5bfc\u5165 PDF \u8c31\u5b50\u300d\uff0c\u53ef\u4ee5\u4e00\u6b21\u9009\u597d\u51e0\u4efd\uff0c\u56fe\u7247\u4e5f\u80fd\u5bfc\uff08\u81ea\u52a8\u53d8\u6210\u4e00\u9875\u8c31\uff09\uff1b\u6216\u7528\u300c\u9009\u6587\u4ef6\u5939\u300d\u6307\u4e00\u4e2a\u5df2\u7ecf\u653e\u7740\u8c31\u7684\u6587\u4ef6\u5939\uff0c\u91cc\u9762\u7684 PDF\uff08\u542b\u5b50\u6587\u4ef6\u5939\uff09\u90fd\u4f1a\u5217\u51fa\u6765\u3002",
 "2. \u5fae\u4fe1\u3001\u6587\u4ef6\u7ba1\u7406\u91cc\u6536\u5230\u7684 PDF\uff1a\u70b9\u300c\u7528\u5176\u4ed6\u5e94\u7528\u6253\u5f00\u300d\u6216\u300c\u5206\u4eab\u300d\u2192 \u9009\u300c\u4e50\u624b\u770b\u8c31\u5668\u300d\uff0c\u6253\u5f00\u540e\u53f3\u4e0a\u89d2\u70b9\u300c\u5b58\u8fdb\u8c31\u5e93\u300d\u3002",
 "3. \u627e\u8c31\uff1a\u300c\u5168\u90e8\u8c31\u5b50\u300d\u6309\u62fc\u97f3 A\u2013Z \u6392\u597d\uff0c\u53f3\u8fb9\u5b57\u6bcd\u6761\u4e00\u5212\u5c31\u5230\uff1b\u9876\u4e0a\u8f93\u5165\u6b4c\u540d\u6216\u62fc\u97f3\u9996\u5b57\u6bcd\uff08\u4f8b\u5982\u8f93\u5165\u300cylxb\u300d\u627e\u300a\u4e00\u8def\u5411\u5317\u300b\uff09\u3002\u70b9\u300c\u641c\u8c31\uff08\u770b\u5c0f\u56fe\uff09\u300d\u80fd\u770b\u5230\u6bcf\u4efd\u8c31\u7684\u7b2c\u4e00\u9875\uff0c\u540c\u540d\u7684\u4e0d\u540c\u7248\u672c\u4e00\u773c\u5206\u5f97\u51fa\uff0c\u5c0f\u56fe\u5927\u5c0f\u53ef\u4ee5\u8c03\u3002",
 "4. \u70b9\u6b4c\u540d\u662f\u5148\u6253\u5f00\u770b\u4e00\u773c\uff08\u4e0d\u8fdb\u6b4c\u5355\uff09\uff0c\u70b9\u6bcf\u884c\u53f3\u8fb9\u7684\u300c\uff0b\u300d\u624d\u52a0\u8fdb\u5f53\u524d\u6b4c\u5355\u3002");
                ScoreUtil.addIntroSection(this, page, "\u6b4c\u5355", "help/help_setlist.jpg",
 "1. \u70b9\u770b\u8c31\u753b\u9762\u4e2d\u95f4\u6253\u5f00\u6b4c\u5355\u3002\u70b9\u9876\u4e0a\u7684\u6b4c\u5355\u540d\u53ef\u4ee5\u5207\u6362\u6b4c\u5355\u3001\u65b0\u5efa\u6b4c\u5355\uff1b\u5f80\u5de6\u6ed1\u4e00\u4e2a\u6b4c\u5355\u53ef\u4ee5\u6539\u540d\u3001\u5220\u9664\u3002",
 "2. \u52a0\u6b4c\uff1a\u5230\u300c\u5168\u90e8\u8c31\u5b50\u300d\u6216\u300c\u641c\u8c31\u300d\u91cc\u70b9\u300c\uff0b\u300d\u3002",
 "3. \u6392\u987a\u5e8f\uff1a\u6309\u4f4f\u53f3\u8fb9\u7684\u4e09\u9053\u6760\u4e0a\u4e0b\u62d6\uff08\u6309\u4f4f\u4e00\u884c\u534a\u79d2\u4e5f\u884c\uff09\u3002\u5f80\u5de6\u6ed1\u4e00\u9996\uff1a\u6539\u8c03\u3001\u5220\u9664\u3002",
 "4. \u6b4c\u5355\u53f3\u4e0a\u7684\u56fe\u6807\u53ef\u4ee5\u5207\u6362\u300c\u53ea\u770b\u6b4c\u540d / \u663e\u793a\u5c0f\u56fe\u300d\u3002\u6b63\u5728\u770b\u7684\u8fd9\u9996\u662f\u6d45\u84dd\u5e95\u3002",
 ScoreUtil.scoreLoader != null
 ? "5. \u7c98\u8d34\u6b4c\u5355\uff1a\u5728\u5fae\u4fe1\u91cc\u590d\u5236\u6574\u6bb5\u6b4c\u5355\uff08\u4e00\u884c\u4e00\u9996\uff0c\u5e26\u6b4c\u624b\u548c\u8c03\u66f4\u597d\u627e\uff09\uff0c\u56de\u5230 App \u70b9\u6b4c\u5355\u9876\u4e0a\u7684\u300c\u7c98\u8d34\u6b4c\u5355\u300d\uff0c\u4f1a\u6309\u539f\u987a\u5e8f\u4ece\u8c31\u5e93\u91cc\u628a\u8c31\u6392\u597d\uff1b\u6a59\u8272\u300c\u62ff\u4e0d\u51c6\u300d\u7684\u70b9\u8fdb\u53bb\u6838\u5bf9\uff0c\u6ca1\u627e\u5230\u7684\u5217\u5728\u6b4c\u5355\u6700\u5e95\u4e0b\u3002"
 : null,
 "\u60f3\u628a\u8c03\u5370\u5728\u7b2c\u4e00\u9875\u3001\u6700\u540e\u4e00\u9875\u5370\u300c\u4e0b\u4e00\u9996\u300d\uff1a\u5230\u300c\u66f4\u591a\u300d\u2192\u300c\u5370\u8c03\u3001\u5370\u4e0b\u4e00\u9996\u300d\u6253\u5f00\u5f00\u5173\u3002");
                ScoreUtil.addIntroSection(this, page, "\u770b\u8c31\u4e0e\u7ffb\u9875", null,
 "1. \u70b9\u5c4f\u5e55\u5de6\u53f3\u4e24\u8fb9\u7ffb\u9875\uff0c\u5de6\u53f3\u6ed1\u4e5f\u884c\uff1b\u7ffb\u5230\u6700\u540e\u4e00\u9875\u518d\u5f80\u540e\u5c31\u662f\u4e0b\u4e00\u9996\u3002\u84dd\u7259\u7ffb\u8c31\u8e0f\u677f\uff08\u7ffb\u9875\u5668\uff09\u8fde\u4e0a\u5c31\u80fd\u7528\u3002",
 "2. \u770b\u8c31\u65b9\u5f0f\u6709\u4e09\u79cd\uff1a\u4e00\u9875\u4e00\u9875\u7ffb\u3001\u4e0a\u4e0b\u63a5\u7740\u3001\u4e0a\u4e0b\u6eda\u52a8\uff08\u653e\u5927\uff09\uff0c\u5728\u300c\u66f4\u591a\u300d\u2192\u300c\u770b\u8c31\u65b9\u5f0f\u300d\u91cc\u6362\u3002",
 "3. \u4e24\u6839\u624b\u6307\u53ef\u4ee5\u653e\u5927\u8c31\u9762\uff0c\u6362\u9875\u540e\u81ea\u52a8\u8fd8\u539f\u3002",
 "4. \u300c\u6700\u8fd1\u770b\u8fc7\u300d\u8bb0\u7740\u6700\u8fd1\u6253\u5f00\u8fc7\u7684 50 \u4efd\u8c31\u548c\u770b\u5230\u7b2c\u51e0\u9875\uff0c\u5728\u6b4c\u5355\u548c\u300c\u5168\u90e8\u8c31\u5b50\u300d\u9876\u4e0a\u3002");
                ScoreUtil.addIntroSection(this, page, "\u5f85\u547d\u4e0e\u8ddf\u8c31", "help/help_follow.jpg",
 "1. \u6253\u5f00\u4e00\u4efd\u8c31\uff0c\u786e\u8ba4\u300c\u66f4\u591a\u300d\u2192\u300c\u672c\u673a\u8ddf\u8c31\u300d\u91cc\u7684\u8ddf\u8c31\u5f00\u5173\u5f00\u7740\uff0c\u70b9\u5e95\u90e8\u300c\u5f85\u547d\u300d\uff1b\u5f39\u51fa\u901f\u5ea6\u6846\u5c31\u5148\u586b\u8fd9\u9996\u7684\u901f\u5ea6\u3002",
 "2. \u9ed8\u8ba4\u300c\u8e29\u8e0f\u677f\u5f00\u59cb\u300d\uff1a\u70b9\u4e00\u4e0b\u8981\u8d77\u594f\u7684\u5c0f\u8282\uff0c\u8e29\u4e00\u4e0b\u7ffb\u8c31\u8e0f\u677f\u5c31\u5f00\u59cb\u8d70\uff1b\u6ca1\u5e26\u8e0f\u677f\u53ef\u4ee5\u5728\u300c\u8ddf\u8c31\u8bbe\u7f6e\u300d\u91cc\u6539\u6210\u300c\u70b9\u5c4f\u5e55\u5f00\u59cb\u300d\u3002",
 "3. \u7b2c\u4e00\u9875\u9ed8\u8ba4\u505c\u5728\u7b2c\u4e8c\u884c\uff08\u8df3\u8fc7\u524d\u594f\uff09\uff0c\u60f3\u4ece\u5934\u8ddf\u5c31\u5728\u300c\u8ddf\u8c31\u8bbe\u7f6e\u300d\u2192\u300c\u5f00\u59cb\u548c\u7ed3\u675f\u300d\u91cc\u6539\u6210\u300c\u7b2c\u4e00\u5c0f\u8282\u300d\u6216\u81ea\u5df1\u5b9a\u5c0f\u8282\u53f7\u3002",
 "4. \u8d70\u504f\u4e86\uff1a\u8e0f\u677f\u6a21\u5f0f\u4e0b\u76f4\u63a5\u70b9\u6b63\u5728\u5f39\u7684\u5c0f\u8282\u5c31\u62c9\u56de\u6765\uff1b\u70b9\u5c4f\u5e55\u6a21\u5f0f\u4e0b\u5148\u70b9\u5e95\u90e8\u300c\u6539\u4f4d\u7f6e\u300d\u518d\u70b9\u5c0f\u8282\u3002");
                if (ScoreUtil.transposer != null) {
                    ScoreUtil.addIntroSection(this, page, "\u79fb\u8c03\u5668", "help/help_transpose.jpg",
 "1. \u7528 USB \u7ebf\u628a\u7434\u63a5\u5230\u5e73\u677f / \u624b\u673a\uff08\u7434\u7684 USB \u65b9\u53e3\uff0c\u6216 5 \u9488 MIDI \u76d2\u5b50 OUT \u2192 \u7434 IN\uff09\u3002",
 "2. \u6253\u5f00\u300c\u66f4\u591a\u300d\u2192\u300c\u79fb\u8c03\u5668\u300d\u9009\u8c03\uff0c\u4e0a\u4e0b\u4e24\u53f0\u7434\u4e00\u8d77\u79fb\uff1b\u4e5f\u53ef\u4ee5\u7528\u300c\uff0d\u300d\u300c\uff0b\u300d\u4e00\u4e2a\u534a\u97f3\u4e00\u4e2a\u534a\u97f3\u5730\u52a0\u51cf\u3002",
 "3. \u8fde\u7740\u7434\u4f46\u6ca1\u53cd\u5e94\uff1a\u5148\u6838\u5bf9\u7ebf\uff1bKorg Pa \u8981\u5728 GLOBAL \u2192 Lock \u2192 Tuning \u91cc\u89e3\u9501 Master Transpose\uff1bMODX \u8981\u5728 MIDI I/O \u91cc\u9009 USB\u3002");}
                if (ScoreUtil.pianoTool != null) {
                    ScoreUtil.addIntroSection(this, page, "\u7434\u63a7", "help/help_keyctl.jpg",
 "1. \u6253\u5f00\u300c\u66f4\u591a\u300d\u2192\u300c\u7434\u63a7\u300d\u3002\u7b2c\u4e00\u6b21\u63a5\u4e0a\u7434\u4f1a\u81ea\u52a8\u5339\u914d\u578b\u53f7\uff0c\u5bf9\u4e0d\u4e0a\u65f6\u4f1a\u8ba9\u4f60\u81ea\u5df1\u9009\u3002",
 "2. \u52a0\u97f3\u8272\u6309\u94ae\uff1a\u70b9\u53f3\u4e0a\u89d2\u300c\u7f16\u8f91\u300d\u2192\u300c\u52a0\u6309\u94ae\u300d\uff0c\u586b Bank \u548c\u97f3\u8272\u53f7\u3002",
 "3. \u53ea\u7528\u4e00\u53f0\u7434 / \u4e24\u53f0\u7434\uff1a\u5728\u7434\u63a7\u53f3\u4e0a\u89d2\u300c\u8bbe\u7f6e\u300d\u91cc\u5f00\u5173\u300c\u53ea\u7528\u4e00\u53f0\u7434\u300d\u3002");}
                body = page;
                break;}
            // About page. The app icon lookup is wrapped so that any failure just leaves the logo
            // empty.
            case 11: { // 关于
                Context ctx = getContext();
                SettingsPageView page = new SettingsPageView(ctx);
                LinearLayout head = new LinearLayout(ctx);
                head.setOrientation(LinearLayout.VERTICAL);
                head.setGravity(Gravity.CENTER_HORIZONTAL);
                head.setPadding(0, UiStyle.dp(30), 0, UiStyle.dp(6));
                ImageView logo = new ImageView(ctx);
                try {logo.setImageDrawable(ctx.getPackageManager().getApplicationIcon(ctx.getPackageName()));
                } catch (Throwable ignored) {}
                head.addView(logo, new LinearLayout.LayoutParams(UiStyle.dp(88), UiStyle.dp(88)));
                TextView appName = UiStyle.createTextView(ctx, "乐手看谱器", 22, 0xFF000000, 2);
                appName.setPadding(0, UiStyle.dp(12), 0, UiStyle.dp(4));
                head.addView(appName, new LinearLayout.LayoutParams(-2, -2));
                TextView ver = UiStyle.createTextView(ctx, "安卓版 v1.0", 15, 0x993C3C43, 0);
                head.addView(ver, new LinearLayout.LayoutParams(-2, -2));
                page.content.addView(head, new LinearLayout.LayoutParams(-1, -2));
                page.addSpacer();
                page.addValueRow("版本", "v1.0", null);
                page.addLinkRow("隐私政策", new DelayedAction(this, 12));
                page.addLinkRow("使用帮助", new DelayedAction(this, 13));
                page.addNote("谱子、歌单都存在这台设备上，不上传。\n界面图标使用 Material Icons（Apache License 2.0）。");
                body = page;
                break;}
            // Recently viewed list, newest order as stored in session.recentScores, each with a
            // cover, title and page/time line.
            case 12: { // 最近看过
                Context ctx = getContext();
                ReorderScrollView history = new ReorderScrollView(this, ctx);
                history.dragging = true;
                ArrayList<SongRecord> recent = session.recentScores;
                if (recent.isEmpty()) {
                    TextView empty = UiStyle.createTextView(ctx, "还没有看谱记录", 17, 0x993C3C43, 0);
                    empty.setGravity(Gravity.CENTER);
                    empty.setPadding(UiStyle.dp(20), UiStyle.dp(60), UiStyle.dp(20), 0);
                    history.container.addView(empty, new LinearLayout.LayoutParams(-1, -2));
                } else {
                    // Uses a fixed China locale so the month and day format does not follow the
                    // device settings.
                    DateFormat df = new SimpleDateFormat("M月d日 HH:mm", Locale.CHINA);
                    for (int i = 0; i < recent.size(); i++) {
                        SongRecord rec = recent.get(i);
                        LinearLayout row = new LinearLayout(ctx);
                        row.setGravity(Gravity.CENTER_VERTICAL);
                        row.setPadding(UiStyle.dp(16), UiStyle.dp(8), UiStyle.dp(16), UiStyle.dp(8));
                        // The scale gives a 48 × ~66 dp tile, but the explicit 48 × 62 dp layout
                        // params set right after replace that size.
                        FrameLayout thumb = createCoverTile(ctx, 0.22857143f, null);
                        thumb.setLayoutParams(new LinearLayout.LayoutParams(UiStyle.dp(48), UiStyle.dp(62)));
                        loadCover(rec.name, (ImageView) thumb.getTag());
                        row.addView(thumb);
                        LinearLayout text = new LinearLayout(ctx);
                        text.setOrientation(LinearLayout.VERTICAL);
                        TextView title = UiStyle.createTextView(ctx, rec.notes, 17, 0xFF000000, 0);
                        title.setMaxLines(2);
                        title.setEllipsize(TextUtils.TruncateAt.END);
                        text.addView(title);
                        // Pages are stored 0-based and shown 1-based, so index 0 reads as page 1.
                        TextView time = UiStyle.createTextView(ctx, "第 " + (rec.index + 1) + " 页 · " + df.format(new Date(rec.timestamp)), 12, 0x993C3C43, 0);
                        LinearLayout.LayoutParams ttp = new LinearLayout.LayoutParams(-2, -2);
                        ttp.topMargin = UiStyle.dp(4);
                        text.addView(time, ttp);
                        LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
                        tp.leftMargin = UiStyle.dp(12);
                        row.addView(text, tp);
                        SwipeActionLayout item = history.addItem(row, 0, null);
                        // 76 dp is the row's 16 dp left padding plus the 48 dp thumbnail plus the
                        // 12 dp text margin, so the divider starts under the text.
                        item.dividerInset = UiStyle.dp(76);
                        item.onTapRunnable = new DispatchTask2(this, rec, ctx, 11);
                        // The delete task captures the loop index, i.e. the record's position when
                        // the list was built.
                        item.deleteRunnable = new ScoreListTask(this, i, 0);
                    }}
                body = history;
                break;}
            case 13: {
                // Both the membership and support pages fall back to the settings panel when their
                // handler is null.
                ScoreMenuHandler vipPanel = ScoreUtil.membership;
                body = vipPanel != null ? vipPanel.createPanel() : ScoreUtil.buildSettingsPanel(this);
                break;}
            case 14: {
                ScoreMenuHandler supPanel = ScoreUtil.support;
                body = supPanel != null ? supPanel.createPanel() : ScoreUtil.buildSettingsPanel(this);
                break;}
            case 15: { // 同名的不同版本
                VersionPreviewPanel vp = VersionPreviewPanel.instance;
                // Falls back to the setlist body when no version panel instance exists.
                body = vp != null ? vp.buildVersionList(this, pendingQuery) : buildSetlistView();
                break;}
            default: {
                body = buildSetlistView();
                break;}}
        bodyFrame.addView(body, new FrameLayout.LayoutParams(-1, -1));
    }

    /**
     * Rounds to the nearest 0.05 and then clamps to 0.6..1.6. For example, 1.13 becomes 23/20 =
     * 1.15, and 2.0 becomes 1.6. A result within 0.001 of the stored value returns early, so drag
     * steps that round to the same value neither write prefs nor rebuild. Otherwise it updates the
     * label (e.g. "115%"), the panel width, which depends on scale in mode 1, and the result
     * tiles.
     */
    public final void applySearchScale(float scale) {
        float clamped = Math.max(0.6f, Math.min(1.6f, Math.round(scale * 20.0f) / 20.0f));
        if (Math.abs(clamped - getSearchScale()) < 0.001f) return;
        UiStyle.prefs.edit().putFloat("searchScale", clamped).apply();
        TextView label = scaleLabel;
        if (label != null) label.setText(Math.round(clamped * 100.0f) + "%");
        updatePanelWidth();
        refreshSearchResults();
    }

    /**
     * A null or empty key does nothing. A cache hit is set at once on the calling thread. A miss
     * leaves the view unchanged here and queues a task on coverExecutor with the key and the view.
     */
    public final void loadCover(String key, ImageView view) {
        if (key == null || key.isEmpty()) return;
        Bitmap cached = (Bitmap) coverCache.get(key);
        if (cached != null) {
            view.setImageBitmap(cached);
            return;
        }
        coverExecutor.submit(new DispatchTask2(this, key, view, 13));
    }

    /**
     * Runs only while the search page is shown. It clears the results container and then shows one
     * of three things: the search history for a blank query, an empty message when nothing
     * matched, or a swipeable list of hits.
     */
    public final void refreshSearchResults() {
        if (resultsContainer == null || mode != 1) return;
        Context ctx = getContext();
        resultsContainer.removeAllViews();
        if (searchText.trim().isEmpty()) {
            // 没输入时列出搜索记录
            ViewGroup container = resultsContainer;
            Context historyCtx = getContext();
            ReorderScrollView historyList = new ReorderScrollView(this, historyCtx);
            historyList.dragging = true;
            // Read fresh from prefs on every call, so entries added by chooseHit appear the next
            // time the page is rebuilt.
            ArrayList<String> history = loadSearchHistory();
            ViewGroup items = historyList.container;
            if (history.isEmpty()) {
                TextView empty = UiStyle.createTextView(historyCtx, "还没有搜索记录", 17, 0x993C3C43, 0);
                empty.setPadding(UiStyle.dp(20), UiStyle.dp(14), UiStyle.dp(20), UiStyle.dp(14));
                items.addView(empty);
            } else {
                LinearLayout header = new LinearLayout(historyCtx);
                header.setGravity(Gravity.CENTER_VERTICAL);
                header.setPadding(UiStyle.dp(20), UiStyle.dp(10), UiStyle.dp(20), UiStyle.dp(6));
                header.addView(UiStyle.createTextView(historyCtx, "最近搜过", 15, 0x993C3C43, 1));
                header.addView(UiStyle.createSpacer(historyCtx));
                TextView clearAll = UiStyle.createTextView(historyCtx, "清空", 13, 0xFF007AFF, 0);
                clearAll.setOnClickListener(new ListClickListener(this, 23));
                UiStyle.setPressFeedback(clearAll);
                header.addView(clearAll);
                items.addView(header);
                for (String query : history) {
                    LinearLayout row = new LinearLayout(historyCtx);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(UiStyle.dp(20), UiStyle.dp(11), UiStyle.dp(20), UiStyle.dp(11));
                    row.addView(UiStyle.createLargeIcon(historyCtx, "history", 0x993C3C43, 17));
                    TextView label = UiStyle.createTextView(historyCtx, query, 20, 0xFF000000, 0);
                    LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
                    lp.leftMargin = UiStyle.dp(8);
                    row.addView(label, lp);
                    SwipeActionLayout item = historyList.addItem(row, 0, null);
                    item.dividerInset = UiStyle.dp(20);
                    // Each row's tap and delete actions capture the query text itself rather than
                    // a position.
                    item.onTapRunnable = new SearchTextTask(this, query, 0);
                    item.deleteRunnable = new SearchTextTask(this, query, 1);
                }
            }
            container.addView(historyList);
            return;
        }
        // The message depends on whether the library is empty at all or only has no match for the
        // trimmed query.
        if (searchResults.isEmpty()) {
            TextView empty = UiStyle.createTextView(ctx, library.size() == 0
 ? "谱库还是空的，先到「全部谱子」导入"
 : "没找到「" + searchText.trim() + "」", 17, 0x993C3C43, 0);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(UiStyle.dp(20), UiStyle.dp(40), UiStyle.dp(20), 0);
            resultsContainer.addView(empty, new FrameLayout.LayoutParams(-1, -2));
            return;
        }
        // Landscape shrinks tiles to 62%. For example, scale 1.2 gives 0.744, so a tile is about
        // 156 × 216 dp.
        float tileScale = getSearchScale() * (UiStyle.landscapeMode ? 0.62f : 1.0f);
        resultsList = new ReorderScrollView(this, ctx);
        resultsList.dragging = true;
        for (PageInfo hit : searchResults) {
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiStyle.dp(14), UiStyle.dp(1), UiStyle.dp(6), UiStyle.dp(1));
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            // The title size never drops below 16 (0.8 × 20): scale 0.6 gives 16, and scale 1.5
            // gives 30.
            TextView title = UiStyle.createTextView(ctx, hit.title, Math.max(0.8f, getSearchScale()) * 20.0f, 0xFF000000, 0);
            title.setMaxLines(3);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(title);
            String subtitle = hit.subtitle;
            if (subtitle != null) {
                TextView sub = UiStyle.createTextView(ctx, subtitle, 13, 0x993C3C43, 0);
                LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
                sp.topMargin = UiStyle.dp(2);
                textCol.addView(sub, sp);
            }
            textCol.setOnClickListener(new ClickAction(this, hit, 0));
            row.addView(textCol, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout add = UiStyle.createIconRow(ctx, "add_circle", null, 0xFF007AFF, 28);
            add.setPadding(UiStyle.dp(10), UiStyle.dp(4), UiStyle.dp(10), UiStyle.dp(4));
            add.setOnClickListener(new ClickAction(this, hit, 1));
            row.addView(add);
            FrameLayout cover = createCoverTile(ctx, tileScale, new ActionRunnable(this, hit, 0));
            ImageView coverImage = (ImageView) cover.getTag();
            // Search tiles load through library.loadThumbnail with the hit's thumb key, not through
            // loadCover and the shared cache.
            library.loadThumbnail(hit.path, new BitmapViewCallback(coverImage, 0));
            row.addView(cover);
            SwipeActionLayout item = resultsList.addItem(row, 0, null);
            // 14 dp matches the row's left padding, so dividers line up with the text column.
            item.dividerInset = UiStyle.dp(14);
            item.deleteRunnable = new ActionRunnable(this, hit, 1);
        }
        resultsContainer.addView(resultsList);
        if (restoringSelection && selectedHitId != null) {
            // 滚回上次打开的那份
            int index = 0;
            Iterator<PageInfo> iterator = searchResults.iterator();
            while (iterator.hasNext() && !iterator.next().getDisplayName().equals(selectedHitId)) index++;
            resultsList.postDelayed(new ScoreListTask(this, index, 3), 100);
        }
    }

    /**
     * Builds the current setlist. When the list has no songs and no missing names, it returns an
     * empty state with a button. Otherwise it builds a swipe list of numbered rows with an
     * optional version chip, a drag handle and an optional cover, followed by a box listing names
     * not found.
     */
    public final ViewGroup buildSetlistView() {
        Context ctx = getContext();
        boolean namesOnly = UiStyle.prefs.getBoolean("namesOnly", false);
        PlaylistData list = session.currentList();
        if (list.songs.isEmpty() && list.missing.isEmpty()) {
            LinearLayout empty = new LinearLayout(ctx);
            empty.setOrientation(LinearLayout.VERTICAL);
            empty.setGravity(Gravity.CENTER);
            empty.setPadding(UiStyle.dp(30), 0, UiStyle.dp(30), UiStyle.dp(60));
            empty.addView(UiStyle.createIcon(ctx, "queue_music", 0x4D3C3C43, 56));
            TextView text = UiStyle.createTextView(ctx, library.size() == 0
 ? "歌单还是空的\n先把谱导进来，再到「全部谱子」里点「＋」加歌"
 : "歌单还是空的\n到「全部谱子」里点每行右边的「＋」加歌",
 17, 0x993C3C43, 0);
            text.setGravity(Gravity.CENTER);
            text.setPadding(0, UiStyle.dp(12), 0, UiStyle.dp(18));
            empty.addView(text);
            empty.addView(createActionButton(ctx, "library_books", "打开全部谱子", true,
new DelayedAction(this, 18)), new LinearLayout.LayoutParams(UiStyle.dp(280), UiStyle.dp(50)));
            return empty;}
        menuList = new ReorderScrollView(this, ctx);
        for (int j = 0; j < list.songs.size(); j++) {
            final SongEntry so = (SongEntry) list.songs.get(j);
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            // Names-only rows get 8 dp vertical padding instead of 1 dp, since they have no cover
            // to give them height.
            row.setPadding(UiStyle.dp(10), UiStyle.dp(namesOnly ? 8 : 1), UiStyle.dp(6), UiStyle.dp(namesOnly ? 8 : 1));
            // Numbers are 1-based with a trailing separator, and the tnum feature keeps them
            // aligned in a right-justified column at least 40 dp wide.
            TextView numberLabel = UiStyle.createTextView(ctx, (j+1) + "、", 20, 0x993C3C43, 0);
            numberLabel.setFontFeatureSettings("tnum");
            numberLabel.setGravity(Gravity.END);
            numberLabel.setMinWidth(UiStyle.dp(40));
            row.addView(numberLabel);
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            TextView title = UiStyle.createTextView(ctx, so.title, 20, 0xFF000000, 0);
            title.setMaxLines(2);
            title.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(title);
            LinearLayout meta = new LinearLayout(ctx);
            meta.setGravity(Gravity.CENTER_VERTICAL);
            // Joins singer and key with a space only when both are non-empty. Singer "" with key
            // "G" gives "G"; both present give singer, a space, then key.
            String detail = (so.singer + (!so.singer.isEmpty() && !so.key.isEmpty() ? " " : "") + so.key).trim();
            if (!detail.isEmpty()) {
                TextView detailText = UiStyle.createTextView(ctx, detail, 17, 0x993C3C43, 0);
                detailText.setMaxLines(1);
                detailText.setEllipsize(TextUtils.TruncateAt.END);
                meta.addView(detailText, new LinearLayout.LayoutParams(-2, -2, 1f));}
            VersionPreviewPanel vp = ScoreUtil.versionRepo;
            if (vp != null) {
                int versions = vp.loadVersions(so).size();
                // A chip appears when there is more than one version or the entry is marked
                // unsure. Unsure entries get the orange help icon and text that mentions the
                // version count only if there is more than one; otherwise the chip shows the
                // version count in blue.
                if (versions > 1 || so.unsure) {
                    int color = so.unsure ? 0xFFFF9500 : 0xFF007AFF;
                    String icon = so.unsure ? "help_outline" : "layers";
                    String vtext = so.unsure ? (versions > 1 ? "拿不准 · " + versions + " 个版本" : "拿不准，点开核对") : (versions + " 个版本");
                    LinearLayout vchip = UiStyle.createIconRow(ctx, icon, vtext, color, 13);
                    ((TextView) vchip.getChildAt(1)).setTypeface(UiStyle.boldTypeface);
                    ((TextView) vchip.getChildAt(1)).setSingleLine();
                    vchip.setBackground(UiStyle.createRoundedBackground(UiStyle.withAlpha(color, 0.12f), 12));
                    vchip.setPadding(UiStyle.dp(8), UiStyle.dp(3), UiStyle.dp(8), UiStyle.dp(3));
                    vchip.setOnClickListener(new ClickHandler(this, so, 7));
                    LinearLayout.LayoutParams vp2 = new LinearLayout.LayoutParams(-2, -2);
                    if (!detail.isEmpty()) vp2.leftMargin = UiStyle.dp(6);
                    meta.addView(vchip, vp2);
                }}
            // The meta row is attached only if it got a detail or a chip, so songs without either
            // take no extra height.
            if (meta.getChildCount() > 0) {
                LinearLayout.LayoutParams mp = new LinearLayout.LayoutParams(-2, -2);
                mp.topMargin = UiStyle.dp(4);
                textCol.addView(meta, mp);
            }
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1f);
            tp.leftMargin = UiStyle.dp(10);
            row.addView(textCol, tp);
            ImageView handle = UiStyle.createLargeIcon(ctx, "drag_handle", 0x4D3C3C43, 19);
            // The layout params that createLargeIcon attached are edited in place; addView without
            // new params keeps them, margin included.
            LinearLayout.LayoutParams hp = (LinearLayout.LayoutParams) handle.getLayoutParams();
            hp.leftMargin = UiStyle.dp(8);
            row.addView(handle);
            if (!namesOnly) {
                View cover = createCoverTile(ctx, UiStyle.landscapeMode ? 0.5f : 1f, null);
                loadCover(so.sha, (ImageView) cover.getTag());
                LinearLayout.LayoutParams cp = (LinearLayout.LayoutParams) cover.getLayoutParams();
                cp.leftMargin = UiStyle.dp(10);
                row.addView(cover);}
            // 正在看的这首用浅蓝底标出来
            SwipeActionLayout item = menuList.addItem(row, j == session.listIndex && session.tempSong == null
 ? UiStyle.withAlpha(0xFF007AFF, 0.15f) : 0, handle);
            // Tap, delete and the custom action all capture the row index j or the entry at build
            // time.
            item.onTapRunnable = new ScoreListTask(this, j, 1);
            item.deleteRunnable = new ScoreListTask(this, j, 2);
            item.addCustomAction("调", "music_note", new DispatchRunnable(this, so, 2));}
        menuList.listener = new PrefToggleListener(this, 2);
        // Names that could not be matched are listed after the songs, joined with a separator,
        // with an orange warning header.
        if (!list.missing.isEmpty()) {
            LinearLayout missingBox = new LinearLayout(ctx);
            missingBox.setOrientation(LinearLayout.VERTICAL);
            missingBox.setPadding(UiStyle.dp(14), UiStyle.dp(10), UiStyle.dp(10), UiStyle.dp(10));
            LinearLayout hd = UiStyle.createIconRow(ctx, "warning", "谱库里没找到 " + list.missing.size() + " 首（没排进歌单）", 0xFFFF9500, 13);
            hd.setClickable(false);
            ((TextView) hd.getChildAt(1)).setTypeface(UiStyle.boldTypeface);
            missingBox.addView(hd);
            TextView nm = UiStyle.createTextView(ctx, String.join("、", list.missing), 13, 0x993C3C43, 0);
            nm.setPadding(0, UiStyle.dp(4), 0, UiStyle.dp(4));
            missingBox.addView(nm);
            missingBox.addView(UiStyle.createTextView(ctx, "把谱放进谱库（或到「全部谱子」找到后点＋加进来）；放好以后重新粘贴一次歌单也行。", 12, 0x993C3C43, 0));
            menuList.container.addView(missingBox);
        }
        menuList.post(new DelayedAction(this, 15));
        return menuList;
    }

    /**
     * Lists every stored setlist with its song count, adds a check mark to the one whose id equals
     * session.listId, and ends with a "new setlist" row and a hint.
     */
    public final ReorderScrollView buildSetlistPicker() {
        Context ctx = getContext();
        ReorderScrollView picker = new ReorderScrollView(this, ctx);
        picker.dragging = true;
        for (PlaylistData setlist : (ArrayList<PlaylistData>) session.listStore.lists) {
            LinearLayout row = new LinearLayout(ctx);
            row.setGravity(Gravity.CENTER_VERTICAL);
            row.setPadding(UiStyle.dp(20), UiStyle.dp(12), UiStyle.dp(20), UiStyle.dp(12));
            row.addView(UiStyle.createLargeIcon(ctx, "queue_music", 0xFF007AFF, 19));
            LinearLayout textCol = new LinearLayout(ctx);
            textCol.setOrientation(LinearLayout.VERTICAL);
            TextView name = UiStyle.createTextView(ctx, setlist.title, 20, 0xFF000000, 0);
            name.setMaxLines(2);
            name.setEllipsize(TextUtils.TruncateAt.END);
            textCol.addView(name);
            TextView count = UiStyle.createTextView(ctx, setlist.songs.size() + " 首", 13, 0x993C3C43, 0);
            LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
            cp.topMargin = UiStyle.dp(2);
            textCol.addView(count, cp);
            LinearLayout.LayoutParams tp = new LinearLayout.LayoutParams(0, -2, 1);
            tp.leftMargin = UiStyle.dp(12);
            row.addView(textCol, tp);
            if (setlist.id.equals(session.listId)) {
                row.addView(UiStyle.createLargeIcon(ctx, "check", 0xFF007AFF, 19));
            }
            SwipeActionLayout item = picker.addItem(row, 0, null);
            item.dividerInset = UiStyle.dp(60);
            item.onTapRunnable = new ActionTask(this, setlist, 0);
            // 临时歌单不能删
            if (!setlist.id.equals("live")) {
                item.deleteRunnable = new ActionTask(this, setlist, 1);
            }
            item.addCustomAction("改名", "edit", new ActionTask(this, setlist, 2));
        }
        LinearLayout add = UiStyle.createIconRow(ctx, "add", "新建歌单", 0xFF007AFF, 17);
        add.setPadding(UiStyle.dp(20), UiStyle.dp(14), UiStyle.dp(20), UiStyle.dp(14));
        add.setOnClickListener(new ListClickListener(this, 13));
        ViewGroup container = picker.container;
        container.addView(add, new LinearLayout.LayoutParams(-1, -2));
        TextView hint = UiStyle.createTextView(ctx, "往左滑一个歌单：改名、删除。", 12, 0x4D3C3C43, 0);
        hint.setPadding(UiStyle.dp(20), UiStyle.dp(6), UiStyle.dp(20), UiStyle.dp(14));
        container.addView(hint);
        return picker;
    }

    /**
     * Clamps the beat count to 2..8, so 8 plus 1 stays 8 and 2 minus 1 stays 2. It saves the
     * settings on every call and updates the label only if one is passed.
     */
    public final void adjustBeatsPerSong(int delta, TextView label) {
        Metronome tempo = activity.tempo;
        tempo.beats = Math.max(2, Math.min(8, tempo.beats + delta));
        tempo.saveSettings();
        if (label != null) label.setText("每小节 " + tempo.beats + " 拍");
    }

    /**
     * Does nothing unless the metronome page is built. A null tempo shows a question mark. The
     * reset row is visible only when bpmSource equals the fixed manual label. The start/stop text
     * follows `running`, and only its colour dims when there is no tempo or the metronome is off;
     * the click listener stays.
     */
    public final void updatePlaybackView() {
        Metronome tempo = activity.tempo;
        if (bpmView == null) return;
        bpmView.setText(tempo.bpm != null ? "♩ = " + tempo.bpm : "♩ = ?");
        speedLabel.setText(tempo.bpmSource);
        manualResetRow.setVisibility("手动设的".equals(tempo.bpmSource) ? VISIBLE : GONE);
        playToggle.setText(tempo.running ? "停" : "开始");
        boolean isEnabled = tempo.bpm != null && tempo.metronomeOn;
        playToggle.setTextColor(isEnabled ? 0xFF007AFF : 0x4D3C3C43);
    }

    /**
     * Landscape uses the full root width. Otherwise each mode has a dp width, capped at the root's
     * current width. Example: mode 1 at scale 1.4 gives 0.4 × 300 + 600 = 720 dp; any scale up to
     * 1.0 gives 600 dp.
     */
    public final int computePanelWidth() {
        int container = activity.rootLayout.getWidth();
        if (UiStyle.landscapeMode) return container;
        float width = switch (mode) {
            case 0 -> 580.0f;
            case 5 -> 560.0f;
            case 1, 15 -> Math.max(0.0f, getSearchScale() - 1.0f) * 300.0f + 600.0f;
            case 3, 4, 12 -> 440.0f;
            default -> 540.0f;
        };
        return Math.min(UiStyle.dp(width), container);
    }

    /**
     * Clears the header and starts a new toolbar row. Mode 0 gets the setlist title box and its
     * buttons; other modes get a back button labelled by getCategory, plus page extras. Every page
     * except the metronome gets a timer button, and landscape adds a close button.
     */
    public final void rebuildToolbar() {
        Context ctx = getContext();
        LinearLayout hc = headerContainer;
        hc.removeAllViews();
        hc.setPadding(0, UiStyle.landscapeMode ? UiStyle.dp(10) : 0, 0, 0);
        createToolbar();
        // createToolbar reassigns `toolbar`, so in landscape the close button goes on the title
        // row first. A second row then takes the icon cells, including a timer cell. The early
        // return skips the timer button and the trailing close button below, since both already
        // exist.
        if (mode == 0) {
            // 左侧显示当前歌单名（点开切换歌单）
            LinearLayout titleBox = new LinearLayout(ctx);
            titleBox.setOrientation(LinearLayout.VERTICAL);
            LinearLayout nameRow = new LinearLayout(ctx);
            nameRow.setGravity(Gravity.CENTER_VERTICAL);
            PlaylistData current = session.currentList();
            TextView name = UiStyle.createTextView(ctx, current.title, 20, 0xFF000000, 2);
            name.setMaxLines(1);
            name.setEllipsize(TextUtils.TruncateAt.END);
            nameRow.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            ImageView arrow = UiStyle.createLargeIcon(ctx, "expand_circle_down", 0xFF007AFF, 17);
            ((LinearLayout.LayoutParams) arrow.getLayoutParams()).leftMargin = UiStyle.dp(4);
            nameRow.addView(arrow);
            titleBox.addView(nameRow, new LinearLayout.LayoutParams(-2, -2));
            TextView sub = UiStyle.createTextView(ctx, current.songs.size() + " 首", 13, 0x993C3C43, 0);
            LinearLayout.LayoutParams sp = new LinearLayout.LayoutParams(-2, -2);
            sp.topMargin = UiStyle.dp(2);
            titleBox.addView(sub, sp);
            titleBox.setOnClickListener(new ListClickListener(this, 3));
            UiStyle.setPressFeedback(titleBox);
            LinearLayout.LayoutParams bp = new LinearLayout.LayoutParams(0, -2, 1);
            bp.rightMargin = UiStyle.dp(12);
            toolbar.addView(titleBox, bp);
            if (UiStyle.landscapeMode) {
                // 横屏时按钮另起一行
                addCloseButton();
                createToolbar();
                toolbar.setPadding(UiStyle.dp(6), 0, UiStyle.dp(6), UiStyle.dp(6));
                toolbar.setMinimumHeight(0);
                boolean ns = UiStyle.prefs.getBoolean("namesOnly", false);
                addToolbarIcon(ns ? "photo_library" : "format_list_numbered", ns ? "显示小图" : "只看歌名", 0xFF007AFF, new ListClickListener(this, 5));
                addToolbarIcon("library_books", "全部谱子", 0xFF007AFF, new ListClickListener(this, 6));
                addToolbarIcon("pending", "更多", 0xFF007AFF, new ListClickListener(this, 7));
                timerIcon = addToolbarIcon("timer", "节拍器", activity.tempo.metronomeOn ? 0xFFFF9500 : 0xFF007AFF, new ListClickListener(this, 8));
                return;
            }
            addToolbarButton(UiStyle.createIconRow(ctx, UiStyle.prefs.getBoolean("namesOnly", false) ? "photo_library" : "format_list_numbered", null, 0xFF007AFF, 20), new ListClickListener(this, 9));
            addToolbarButton(UiStyle.createIconRow(ctx, "library_books", "全部谱子", 0xFF007AFF, 17), new ListClickListener(this, 10));
            addToolbarButton(UiStyle.createIconRow(ctx, "pending", "更多", 0xFF007AFF, 17), new ListClickListener(this, 11));
        } else {
            // Mode 7 gives category 6, mode 1 gives 5, and most settings pages give 2; every other
            // mode uses the default label.
            LinearLayout backButton = UiStyle.createIconRow(ctx, "chevron_left", switch (getCategory()) {
                    case 6 -> "跟谱";
                    case 2 -> "更多";
                    case 5 -> "全部谱子";
                    default -> "歌单";}, 0xFF007AFF, 17);
            backButton.setOnClickListener(new ListClickListener(this, 12));
            toolbar.addView(backButton, new LinearLayout.LayoutParams(-2, -2));
            toolbar.addView(UiStyle.createSpacer(ctx));
            // The scale control: the minus and plus icons and a draggable readout whose label
            // applySearchScale keeps current.
            if (mode == 1) {
                // 小图大小：－ / 拖动 / ＋
                LinearLayout pill = new LinearLayout(ctx);
                pill.setGravity(Gravity.CENTER_VERTICAL);
                pill.setBackground(UiStyle.createRoundedBackground(0xFFF2F2F7, 17));
                ImageView shrink = UiStyle.createIcon(ctx, "remove", 0xFF007AFF, 20);
                shrink.setPadding(UiStyle.dp(10), UiStyle.dp(7), UiStyle.dp(10), UiStyle.dp(7));
                shrink.setOnClickListener(new ListClickListener(this, 20));
                pill.addView(shrink, new LinearLayout.LayoutParams(UiStyle.dp(40), UiStyle.dp(34)));
                LinearLayout readout = new LinearLayout(ctx);
                readout.setGravity(Gravity.CENTER);
                ImageView slider = UiStyle.createIcon(ctx, "swap_horiz", 0x993C3C43, 14);
                readout.addView(slider);
                scaleLabel = UiStyle.createTextView(ctx, Math.round(getSearchScale() * 100) + "%", 13, 0x993C3C43, 0);
                scaleLabel.setFontFeatureSettings("tnum");
                readout.addView(scaleLabel);
                readout.setOnTouchListener(new SliderTouchListener(this, readout));
                pill.addView(readout, new LinearLayout.LayoutParams(UiStyle.dp(66), UiStyle.dp(34)));
                ImageView enlarge = UiStyle.createIcon(ctx, "add", 0xFF007AFF, 20);
                enlarge.setPadding(UiStyle.dp(10), UiStyle.dp(7), UiStyle.dp(10), UiStyle.dp(7));
                enlarge.setOnClickListener(new ListClickListener(this, 21));
                pill.addView(enlarge, new LinearLayout.LayoutParams(UiStyle.dp(40), UiStyle.dp(34)));
                toolbar.addView(pill);
                // The show-plus switch is added only in portrait; in landscape the toolbar row
                // keeps just the scale control.
                if (!UiStyle.landscapeMode) {
                TextView tempPlusLabel = UiStyle.createTextView(ctx, "看谱显示＋", 15, 0x993C3C43, 0);
                LinearLayout.LayoutParams plp = new LinearLayout.LayoutParams(-2, -2);
                plp.leftMargin = UiStyle.dp(12);
                toolbar.addView(tempPlusLabel, plp);
                SwitchView tempPlusSwitch = new SwitchView(ctx, !UiStyle.prefs.getBoolean("hideTempPlus", false));
                tempPlusSwitch.setLayoutParams(new LinearLayout.LayoutParams(UiStyle.dp(50), UiStyle.dp(24)));
                ((LinearLayout.LayoutParams) tempPlusSwitch.getLayoutParams()).leftMargin = UiStyle.dp(8);
                tempPlusSwitch.colorName = new EventTask(this, tempPlusSwitch, 10);
                toolbar.addView(tempPlusSwitch);
            }}
            // The clear button on the recent page appears only when there are records at build
            // time.
            if (mode == 12 && !session.recentScores.isEmpty()) {
                TextView view = UiStyle.createTextView(ctx, "清空", 17, 0xFF007AFF, 0);
                UiStyle.setPressFeedback(view);
                addToolbarButton(view, new ClickHandler(this, ctx, 6));}
        }
        // The metronome page has no timer button, so timerIcon is null there.
        if (mode != 4) {
            LinearLayout timer = UiStyle.createIconRow(ctx, "timer", null, activity.tempo.metronomeOn ? 0xFFFF9500 : 0xFF007AFF, 19);
            timerIcon = (ImageView) timer.getChildAt(0);
            addToolbarButton(timer, new ListClickListener(this, 4));
        } else timerIcon = null;
        if (UiStyle.landscapeMode) addCloseButton();}

    /**
     * Fills footerContainer. Modes 0 and 3 get a paste-setlist card when scoreLoader exists, and
     * modes 0 and 5 get a recently-viewed row. Each section is followed by a divider.
     */
    public final void rebuildHeaderSections() {
        Context ctx = getContext();
        ViewGroup fc = footerContainer;
        fc.removeAllViews();
        if (mode == 0 || mode == 3) {
            ModelHolder loader = ScoreUtil.scoreLoader;
            if (loader != null) {
            ClipboardImportHint clipboardImportHint = loader.model;
            Context cardCtx = getContext();
            // Whether a new clip is waiting only picks stronger or weaker colours, a badge and a
            // different hint; the card is always present.
            boolean has = clipboardImportHint.pendingText != null;
            LinearLayout card = new LinearLayout(cardCtx);
            card.setGravity(Gravity.CENTER_VERTICAL);
            // 卡片常驻；有没有新复制只用强弱两档视觉分开
            card.setBackground(UiStyle.createStrokedBackground(UiStyle.withAlpha(0xFF007AFF, has ? 0.14f : 0.08f), 12,
UiStyle.withAlpha(0xFF007AFF, has ? 0.55f : 0.20f), has ? 1.5f : 1f));
            card.setPadding(UiStyle.dp(14), UiStyle.dp(10), UiStyle.dp(14), UiStyle.dp(10));
            LinearLayout labels = new LinearLayout(cardCtx);
            labels.setOrientation(LinearLayout.VERTICAL);
            LinearLayout topRow = new LinearLayout(cardCtx);
            topRow.setGravity(Gravity.CENTER_VERTICAL);
            topRow.addView(UiStyle.createLargeIcon(cardCtx, "content_paste", 0xFF007AFF, 15));
            TextView titleLabel = UiStyle.createTextView(cardCtx, "粘贴歌单", 17, 0xFF000000, 1);
            LinearLayout.LayoutParams tm = new LinearLayout.LayoutParams(-2, -2);
            tm.leftMargin = UiStyle.dp(6);
            topRow.addView(titleLabel, tm);
            if (has) {
                TextView chip = UiStyle.createTextView(cardCtx, "有新内容", 12, 0xFFFFFFFF, 2);
                chip.setBackground(UiStyle.createRoundedBackground(0xFF007AFF, 10));
                chip.setPadding(UiStyle.dp(7), UiStyle.dp(2), UiStyle.dp(7), UiStyle.dp(2));
                LinearLayout.LayoutParams cm = new LinearLayout.LayoutParams(-2, -2);
                cm.leftMargin = UiStyle.dp(6);
                topRow.addView(chip, cm);}
            labels.addView(topRow);
            TextView hint = UiStyle.createTextView(cardCtx,
                     has ? "检测到新剪贴板内容，点右侧直接一键建歌单"
 : "微信复制歌单后，点右侧一键找谱建歌单", 12, has
 ? 0xFF007AFF : 0x993C3C43, 0);
            hint.setMaxLines(2);
            hint.setEllipsize(TextUtils.TruncateAt.END);
            LinearLayout.LayoutParams hp = new LinearLayout.LayoutParams(-2, -2);
            hp.topMargin = UiStyle.dp(3);
            labels.addView(hint, hp);
            card.addView(labels, new LinearLayout.LayoutParams(0, -2, 1));
            LinearLayout action = UiStyle.createIconRow(cardCtx, "content_paste", "粘贴", 0xFFFFFFFF, 15);
            // The paste pill's own click and touch handling are cleared, so a tap on it falls
            // through to the card's listener.
            action.setClickable(false);
            action.setOnTouchListener(null);
            ((TextView) action.getChildAt(1)).setTypeface(UiStyle.mediumTypeface);
            action.setGravity(Gravity.CENTER);
            action.setBackground(UiStyle.createRoundedBackground(0xFF007AFF, 17));
            action.setPadding(UiStyle.dp(12), 0, UiStyle.dp(14), 0);
            LinearLayout.LayoutParams ap = new LinearLayout.LayoutParams(-2, UiStyle.dp(34));
            ap.leftMargin = UiStyle.dp(12);
            card.addView(action, ap);
            card.setOnClickListener(new ClickHandler(clipboardImportHint, this, 9));
            UiStyle.setPressFeedback(card);
            FrameLayout cw = new FrameLayout(cardCtx);
            cw.setPadding(UiStyle.dp(12), UiStyle.dp(8), UiStyle.dp(12), UiStyle.dp(8));
            cw.addView(card, new FrameLayout.LayoutParams(-1, -2));
            fc.addView(cw);
            fc.addView(UiStyle.createDivider(ctx));
        }}
        if (mode == 0 || mode == 5) {
            LinearLayout history = new LinearLayout(ctx);
            history.setGravity(Gravity.CENTER_VERTICAL);
            history.setPadding(UiStyle.dp(16), UiStyle.dp(9), UiStyle.dp(16), UiStyle.dp(9));
            LinearLayout title = UiStyle.createIconRow(ctx, "history", "最近看过", 0xFF007AFF, 17);
            title.setClickable(false);
            history.addView(title);
            history.addView(UiStyle.createSpacer(ctx));
            ImageView chevron = UiStyle.createIcon(ctx, "chevron_right", 0xFF007AFF, 18);
            history.addView(chevron);
            history.setOnClickListener(new ListClickListener(this, 2));
            UiStyle.setPressFeedback(history);
            fc.addView(history);
            fc.addView(UiStyle.createDivider(ctx));
        }}

    /**
     * Borderless single-line field. The text size is set in pixels as density × 20, which equals
     * 20 dp. The IME shows a search action, extract UI is turned off, and suggestions are off. The
     * editor listener set here uses code 1 unless the caller replaces it.
     */
    public final EditText createSearchField(Context ctx, String hint) {
        EditText input = new EditText(ctx);
        input.setBackground(null);
        input.setPadding(UiStyle.dp(8), 0, 0, 0);
        input.setHint(hint);
        input.setHintTextColor(0x4D3C3C43);
        input.setTextColor(0xFF000000);
        input.setTextSize(TypedValue.COMPLEX_UNIT_PX, UiStyle.density * 20);
        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH | EditorInfo.IME_FLAG_NO_EXTRACT_UI);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS);
        input.setOnEditorActionListener(new EditorActionListener(this, 1));
        return input;}

    /**
     * Creates a row, appends it to the header and makes it the target of later addToolbar* calls.
     * A second call therefore starts a new row below the first.
     */
    public final void createToolbar() {
        LinearLayout row = new LinearLayout(getContext());
        row.setGravity(Gravity.CENTER_VERTICAL);
        row.setPadding(UiStyle.dp(18), UiStyle.dp(UiStyle.landscapeMode ? 8 : 14),
UiStyle.dp(UiStyle.landscapeMode ? 12 : 18), UiStyle.dp(UiStyle.landscapeMode ? 8 : 14));
        row.setMinimumHeight(UiStyle.dp(52));
        row.setOnTouchListener(new ClickNearestListener(row));
        headerContainer.addView(row, new LinearLayout.LayoutParams(-1, -2));
        toolbar = row;}

    /**
     * Appends an equal-weight, 50 dp tall icon-and-caption cell. The icon is returned so the
     * caller can keep it for recolouring, as with timerIcon.
     */
    public final ImageView addToolbarIcon(String icon, String label, int color, ListClickListener runnable) {
        Context ctx = getContext();
        LinearLayout cell = new LinearLayout(ctx);
        cell.setOrientation(LinearLayout.VERTICAL);
        cell.setGravity(Gravity.CENTER);
        ImageView image = UiStyle.createIcon(ctx, icon, color, 24);
        cell.addView(image);
        TextView caption = UiStyle.createTextView(ctx, label, 11, color, 0);
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(-2, -2);
        cp.topMargin = UiStyle.dp(2);
        cell.addView(caption, cp);
        cell.setOnClickListener(runnable);
        UiStyle.setPressFeedback(cell);
        toolbar.addView(cell, new LinearLayout.LayoutParams(0, UiStyle.dp(50), 1));
        return image;}

    public final void addToolbarButton(View child, View.OnClickListener listener) {
        LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(-2, -2);
        lp.leftMargin = UiStyle.dp(16);
        child.setOnClickListener(listener);
        toolbar.addView(child, lp);}

    /**
     * Only works when the library page exists. Null text hides the bubble. A new bubble is made
     * whenever the old one does not belong to the current contentArea, for example after a
     * rebuild. Its y is rawY + 8 dp − 50 dp, clamped to 0..height − 100 dp. Example at density 2:
     * rawY 300 gives 300 + 16 − 100 = 216 px.
     */
    public final void showHintBubble(String text, float rawY) {
        if (contentArea == null) return;
        if (text == null) {
            if (hintBubble != null) hintBubble.setVisibility(GONE);
            return;
        }
        if (hintBubble == null || hintBubble.getParent() != contentArea) {
            hintBubble = UiStyle.createTextView(getContext(), "", 64, 0xFFFFFFFF, 2);
            hintBubble.setGravity(Gravity.CENTER);
            hintBubble.setBackground(UiStyle.createRoundedBackground(0xFF007AFF, 20));
            FrameLayout.LayoutParams bp = new FrameLayout.LayoutParams(UiStyle.dp(100), UiStyle.dp(100), Gravity.TOP|Gravity.END);
            bp.rightMargin = UiStyle.dp(70);
            contentArea.addView(hintBubble, bp);
        }
        hintBubble.setText(text);
        hintBubble.setVisibility(VISIBLE);
        float bubbleY = rawY + UiStyle.dp(8) - UiStyle.dp(50);
        bubbleY = Math.max(0, Math.min(contentArea.getHeight() - UiStyle.dp(100), bubbleY));
        hintBubble.setTranslationY(bubbleY);}

    /**
     * Blank queries are not stored. An existing copy is removed and the query put first, so it
     * appears only once. The list is cut to 20 entries and saved newline-joined.
     */
    public final void saveSearchHistory() {
        String query = searchText.trim();
        if (query.isEmpty()) return;
        ArrayList<String> history = loadSearchHistory();
        history.remove(query);
        history.add(0, query);
        while (history.size() > 20) history.remove(history.size() - 1);
        UiStyle.prefs.edit().putString("searchHistory", String.join("\n", history)).apply();}

    public static ArrayList<String> loadSearchHistory() {
        ArrayList<String> history = new ArrayList<>();
        // Splitting an empty pref gives one empty string, which the filter drops, so no history
        // means an empty list.
        for (String item : UiStyle.prefs.getString("searchHistory", "").split("\n"))
            if (!item.isEmpty()) history.add(item);
        return history;}

    /**
     * Defaults to 1.0 and clamps whatever is stored into 0.6..1.6.
     */
    public static float getSearchScale() {
        return Math.max(0.6f, Math.min(1.6f, UiStyle.prefs.getFloat("searchScale", 1f)));}

    /**
     * Filled buttons get white content on blue; the other style gets blue content on a light grey
     * tint.
     */
    public static LinearLayout createActionButton(Context ctx, String icon, String label, boolean filled, Runnable runnable) {
        LinearLayout b = UiStyle.createIconRow(ctx, icon, label, filled ? 0xFFFFFFFF : 0xFF007AFF, 17);
        b.setGravity(Gravity.CENTER);
        b.setBackground(UiStyle.createRoundedBackground(filled ? 0xFF007AFF : 0x1F767680, 25));
        b.setPadding(UiStyle.dp(14), 0, UiStyle.dp(14), 0);
        b.setOnClickListener(new RunnableClickListener(8, runnable));
        return b; }

    /**
     * Maps a mode to the group number rebuildToolbar uses for the back label: 1 → 5, settings
     * pages → 2, 7 → 6, everything else → 0.
     */
    public final int getCategory() {
        return switch (mode) {
            case 1 -> 5;
            case 6, 8, 9, 10, 11, 13, 14 -> 2;
            case 7 -> 6;
            default -> 0;
        };
    }

    /**
     * Runs only on the library page. It filters by libraryQuery and updates the count line and the
     * folder button. It then shows either an empty state or the grouped list. After that it
     * applies either a one-time scroll target or the saved position.
     */
    public final void refreshLibraryList() {
        if (mode != 5 || contentArea == null) return;
        Context ctx = getContext();
        libraryClearButton.setVisibility(libraryQuery.isEmpty() ? GONE : VISIBLE);
        ArrayList<DeviceEntry> bookmarks = library.search(libraryQuery);
        countLabel.setText(libraryQuery.trim().isEmpty()
 ? "共 " + bookmarks.size() + " 份" + (library.loading ? " · 正在列文件夹…" : "")
 : "找到 " + bookmarks.size() + " 份");
        chooseFolderButton.setVisibility(PdfLibrary.hasLibFolder() ? GONE : VISIBLE);
        // Dropping songListView here makes the next non-empty result rebuild the list and the side
        // index from scratch.
        if (bookmarks.isEmpty()) {
            songListView = null;
            contentArea.removeAllViews();
            LinearLayout emptyCenter = new LinearLayout(ctx);
            emptyCenter.setOrientation(LinearLayout.VERTICAL);
            emptyCenter.setGravity(Gravity.CENTER);
            emptyCenter.setPadding(UiStyle.dp(30), 0, UiStyle.dp(30), UiStyle.dp(40));
            emptyCenter.addView(UiStyle.createIcon(ctx, "queue_music", 0x4D3C3C43, 56));
            boolean searchIsBlank = libraryQuery.trim().isEmpty();
            TextView content = UiStyle.createTextView(ctx,
 searchIsBlank ? (library.loading ? "正在列文件夹里的谱…" : "谱库还是空的，先把谱弄进来")
 : "没找到「" + libraryQuery + "」", 17, 0x993C3C43, 0);
            content.setGravity(Gravity.CENTER);
            content.setPadding(0, UiStyle.dp(12), 0, UiStyle.dp(16));
            emptyCenter.addView(content);
            // The import and folder buttons appear only for a blank query on a library that is not
            // still loading.
            if (searchIsBlank && !library.loading) {
                emptyCenter.addView(createActionButton(ctx, "save_alt",
 "导入 PDF 谱子", true, new ScoreActivityTask(activity, 9)),
                         new LinearLayout.LayoutParams(UiStyle.dp(280), UiStyle.dp(50)));
                LinearLayout.LayoutParams fp = new LinearLayout.LayoutParams(UiStyle.dp(280), UiStyle.dp(50));
                fp.topMargin = UiStyle.dp(10);
                emptyCenter.addView(createActionButton(ctx, "folder",
 "选一个放谱的文件夹", false, new ScoreActivityTask(activity, 10)), fp);
            }
            contentArea.addView(emptyCenter, new FrameLayout.LayoutParams(-1, -1));
            return; }
        // The list and index are created once and reused while results stay non-empty, so
        // filtering keeps the same ListView and its scroll state.
        if (songListView == null) {
            contentArea.removeAllViews();
            songListView = new ListView(ctx);
            songListView.setDivider(null);
            songListView.setVerticalScrollBarEnabled(false);
            songListView.setPadding(0, 0, UiStyle.dp(40), 0); //给右侧字母条让出空间
            songListView.setSelector(new ColorDrawable(0));
            songListView.setCacheColorHint(0);
            songListView.setOnScrollListener(new ScrollStateListener(this));
            songAdapter = new ItemListAdapter(this);
            songListView.setAdapter(songAdapter);
            contentArea.addView(songListView, new FrameLayout.LayoutParams(-1, -1));
            SectionIndexView index = new SectionIndexView(this, ctx);
            FrameLayout.LayoutParams ip = new FrameLayout.LayoutParams(UiStyle.dp(40), -1, Gravity.END);
            ip.topMargin = ip.bottomMargin = UiStyle.dp(8);
            contentArea.addView(index, ip);
            sideIndex = index;}
        // 按分组名插入分组标题行
        ArrayList flat = (ArrayList) songAdapter.items;
        // Rows with equal consecutive names share one header string inserted before them, and
        // sections maps the name to the header's row. For example, names A, A, B give [A, a1, a2,
        // B, b1] with {A: 0, B: 3}. Equal names that are not adjacent get a second header, and the
        // map keeps the later index.
        flat.clear();
        HashMap sections = (HashMap) songAdapter.context;
        sections.clear();
        String currentGroup = null;
        for (DeviceEntry m : bookmarks) {
            if (!m.name.equals(currentGroup)) {
                currentGroup = m.name;
                sections.put(currentGroup, flat.size());
                flat.add(currentGroup);}
            flat.add(m);}
        songAdapter.notifyDataSetChanged();
        sideIndex.invalidate();

        // A pending target takes priority over the saved position. It is placed 200 dp from the
        // top when found and is cleared either way.
        String scroll = pendingScrollTarget;
        if (scroll != null) {
            int found = -1;
            for (int j = 0; j < flat.size(); j++)
                if (flat.get(j) instanceof DeviceEntry && ((DeviceEntry) flat.get(j)).info.getDisplayName().equals(scroll)) {
                    found = j;
                    break;}
            if (found >= 0) songListView.setSelectionFromTop(found, UiStyle.dp(200));
            pendingScrollTarget = null;
            return;
        }
        // The position is clamped to the last row. It is not reset here, so every refresh without
        // a target returns the list to that row.
        if (savedListPosition >= 0)
            songListView.setSelection(Math.min(savedListPosition, songAdapter.getCount() - 1));}

    /**
     * Dialog for a song's key: a free-text field prefilled with the current key and twelve buttons
     * in two rows of six, where label index is row × 6 + column. The one-element array lets button
     * handlers built before show() reach the dialog it returns.
     */
    public final void showTuneDialog(SongEntry st) {
        Context ctx = getContext();
        LinearLayout fo = new LinearLayout(ctx);
        fo.setOrientation(LinearLayout.VERTICAL);
        fo.setPadding(UiStyle.dp(20), UiStyle.dp(8), UiStyle.dp(20), 0);
        EditText keyInput = new EditText(ctx);
        keyInput.setHint("调，比如 G、bE、Am（空着 = 不写调）");
        keyInput.setSingleLine();
        keyInput.setText(st.key);
        fo.addView(keyInput);
        AlertDialog[] alertDialog = new AlertDialog[1];
        String[] labels = {"C", "bD", "D", "bE", "E", "F", "#F", "G", "bA", "A", "bB", "B"};
        for (int j = 0; j < 2; j++) {
            LinearLayout kr = new LinearLayout(ctx);
            for (int r = 0; r < 6; r++) {
                final String lab = labels[j * 6 + r];
                TextView button = UiStyle.createTextView(ctx, lab, 17, 0xFF007AFF, 1);
                button.setGravity(Gravity.CENTER);
                button.setBackground(UiStyle.createRoundedBackground(0x1F767680, 8));
                button.setOnClickListener(new DialogClickHandler(this, st, lab, alertDialog));
                LinearLayout.LayoutParams kp = new LinearLayout.LayoutParams(0, UiStyle.dp(40), 1);
                kp.setMargins(UiStyle.dp(3), UiStyle.dp(4), UiStyle.dp(3), UiStyle.dp(4));
                kr.addView(button, kp);}
            fo.addView(kr);
        }
        alertDialog[0] = new AlertDialog.Builder(ctx).setTitle("「" + st.title + "」的调").setView(fo).setNegativeButton("取消", new DialogClickListener2(this, 3)).setPositiveButton("好", new DialogClickListener(this, st, keyInput, 2)).show();
    }

    /**
     * A null argument creates a new setlist; otherwise the field is prefilled with the current
     * title and the cursor placed at its end for a rename. The positive button gets both the field
     * and the existing list.
     */
    public final void showSetlistNameDialog(PlaylistData existing) {
        EditText input = new EditText(getContext());
        input.setHint("歌单名，比如 11月1号 婚礼");
        input.setSingleLine();
        if (existing != null) {
            input.setText(existing.title);
            input.setSelection(existing.title.length());
        }
        FrameLayout container = new FrameLayout(getContext());
        container.setPadding(UiStyle.dp(20), UiStyle.dp(8), UiStyle.dp(20), 0);
        container.addView(input);
        new AlertDialog.Builder(getContext())
            .setTitle(existing == null ? "新建歌单" : "歌单改名")
            .setView(container)
            .setNegativeButton("取消", new DialogClickListener2(this, 2))
            .setPositiveButton(existing == null ? "建好" : "好", new DialogClickListener(this, input, existing, 1))
            .show();
    }

    /**
     * Null or empty messages are ignored. The toast is raised to the top of the child order, and
     * its hide timer is restarted at 2500 ms.
     */
    public final void showToast(String msg) {
        if (msg == null || msg.isEmpty()) return;
        toastView.setText(msg);
        toastView.setVisibility(VISIBLE);
        toastView.bringToFront();
        removeCallbacks(hideHintTask);
        postDelayed(hideHintTask, 2500);}

    /**
     * Before opening, it records the query in history and stores the query, hit id and title in
     * the static fields that mode 1 uses to restore itself. An empty result string from openScore
     * closes the panel; any other string is shown as a toast.
     */
    public final void chooseHit(PageInfo h) {
        saveSearchHistory();
        savedSearch = searchText;
        selectedHitId = h.getDisplayName();
        selectedTitle = h.title;
        pendingSelection = null;
        hideKeyboard();
        String result = session.openTemp(h);
        if (result.isEmpty()) activity.closeSongPanel();
        else showToast(result);}

    /**
     * Recomputes suggestions for the current query and redraws; refreshSearchResults itself
     * returns unless the search page is shown.
     */
    public final void runSearch() {
        searchResults = library.suggest(searchText);
        refreshSearchResults();
    }

    /**
     * A null field is ignored. SHOW_IMPLICIT asks for the keyboard without forcing it.
     */
    public final void focusAndShowKeyboard(EditText e) {
        if (e == null) return;
        e.requestFocus();
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(e, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * Uses this panel's window token, so it closes the keyboard whichever field inside the panel
     * has focus.
     */
    public final void hideKeyboard() {
        InputMethodManager imm = (InputMethodManager) activity.getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(getWindowToken(), 0);
    }

    /**
     * Appends a 32 dp round close button to whichever row `toolbar` currently points to.
     */
    public final void addCloseButton() {
        FrameLayout close = new FrameLayout(getContext());
        close.setBackground(UiStyle.createRoundedBackground(0x1F767680, 16));
        close.addView(UiStyle.createIcon(getContext(), "close", 0x993C3C43, 20), new FrameLayout.LayoutParams(UiStyle.dp(20), UiStyle.dp(20), Gravity.CENTER));
        LinearLayout.LayoutParams cp = new LinearLayout.LayoutParams(UiStyle.dp(32), UiStyle.dp(32));
        cp.leftMargin = UiStyle.dp(14);
        close.setOnClickListener(new ListClickListener(this, 22));
        UiStyle.setPressFeedback(close);
        toolbar.addView(close, cp);
    }

    /**
     * Adds the hit's display name to the stored hidden set, so hiding it twice has no extra
     * effect. The set is saved newline-joined, a toast is shown, and the library index is rebuilt.
     */
    public final void hideHit(PageInfo hit) {
        HashSet<String> prior = PdfLibrary.loadHiddenHits();
        prior.add(hit.getDisplayName());
        UiStyle.prefs.edit().putString("hiddenHits", String.join("\n", prior)).apply();
        showToast("不再显示：" + hit.title);
        library.rebuildIndex(); }

    @Override
    public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        // The contains check keeps the listener from being added twice when the view is attached
        // again.
        ArrayList listeners = library.listeners;
        DelayedAction listener = libraryListener;
        if (!listeners.contains(listener)) listeners.add(listener);
    }

    @Override
    public final void onDetachedFromWindow() {
        super.onDetachedFromWindow();
        // Detached panels drop out of library notifications until they are attached again.
        library.listeners.remove(libraryListener);
    }

    @Override
    public final boolean onInterceptTouchEvent(MotionEvent event) {
        // 禁用时拦下所有触摸
        return !isEnabled() || super.onInterceptTouchEvent(event);
    }

    /**
     * Rebuilds the current page. The keyboard stays open, and in mode 5 the list position is saved
     * before the rebuild and reapplied after it.
     */
    public final void refresh() { switchMode(mode); }

    /**
     * The panel width and the shadow's left margin both come from computePanelWidth, so the shadow
     * always starts at the panel's right edge.
     */
    public final void updatePanelWidth() {
        panel.getLayoutParams().width = computePanelWidth();
        panel.requestLayout();
        ((FrameLayout.LayoutParams) shadow.getLayoutParams()).leftMargin = computePanelWidth();
        shadow.requestLayout();}
}

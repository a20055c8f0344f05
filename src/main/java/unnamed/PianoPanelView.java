/*
 * Builds and rebuilds a full-screen control panel with one card per keyboard slot. All state is
 * read from a PianoPairManager kept on the shared MidiDeviceManager, which is created on first
 * use. While attached, the panel is registered as that manager's listener, and its event codes
 * trigger a full rebuild, a status or title refresh, a refresh of open popups, or the model
 * picker. rebuild() throws away the view tree and recreates the header, an optional no-device
 * banner, a status line and the slot cards, in a paged, side-by-side or stacked layout chosen from
 * screen size and orientation. Card scroll positions are saved by key before each teardown and
 * restored afterwards. The show* and add* methods fill dialogs and sheets whose buttons call back
 * into this panel through small task objects.
 */
package unnamed;

import android.app.Activity;
import android.graphics.drawable.GradientDrawable;
import android.text.TextUtils.TruncateAt;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.HorizontalScrollView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Consumer;
import java.util.function.IntConsumer;

/** Piano control panel: one card per keyboard slot, plus the pickers and sheets it opens. */
public final class PianoPanelView extends FrameLayout implements PianoStateListener {
    /**
     * Starting page for pageIndex; showSettings also puts pageIndex back to 0 when the settings
     * are in single mode.
     */
    public static final int DEFAULT_INDEX = 0;
    public DelayedAction2 dismissAction;
    /**
     * Edit mode. When true, cards get the edit bar, tone buttons show a context line and a corner
     * badge, a dashed add button ends each grid, and no tone is highlighted as current.
     */
    public boolean editing;
    /**
     * Status line created by the latest rebuild. It is null until the first rebuild, so
     * updateStatusBar must check it.
     */
    public TextView statusView;
    /**
     * Whether width was greater than height at the last rebuild; onSizeChanged compares the new
     * size against it to decide whether to rebuild again.
     */
    public boolean landscape;
    /** True once the panel has been built at a non-zero size. */
    public boolean laidOut;
    public PopupOverlay pendingDialog;
    public TextView titleView;
    /**
     * Overlays known to the panel. Event 4 runs each one's popup action, and rebuild opens a
     * pending model picker only while this list is empty.
     */
    public final ArrayList<PopupOverlay> dialogs = new ArrayList<>();
    /** Scroll views of the current build, by key. */
    public final HashMap<String,ScrollView> scrollViews = new HashMap<>();
    /** Scroll positions of the cards, remembered across rebuilds of this panel. */
    public final HashMap<String,Integer> scrollPositions = new HashMap<>();
    /** Which page of compact cards is showing. */
    public int pageIndex = DEFAULT_INDEX;
    public String pageTitle = "";
    public final HashMap<Object,Object> stateCache = new HashMap<>();
    public final Activity activity;
    /**
     * App-wide manager shared by every panel; it holds the pair manager and the preferences used
     * for the fader flag.
     */
    public final MidiDeviceManager appState;
    /**
     * The same object as appState.synth, kept here so every builder reads slots, devices and
     * messages from one place.
     */
    public final PianoPairManager controller;
    public final LinearLayout root;

    /**
     * UiScale is initialised first because every later size goes through UiScale.dp. The pair
     * manager is created only when appState.synth is still null, so a second panel reuses the same
     * controller, device list and settings instead of starting fresh.
     */
    public PianoPanelView(Activity context) {
        super(context);
        activity = context;
        UiScale.initScale(context);
        appState = MidiDeviceManager.getInstance(context);
        if (appState.synth == null) {
            KeyState keyState = new KeyState(appState);
            appState.synth = new PianoPairManager(appState.session, keyState);
            appState.synth.onDevicesChanged = new TransposeSaveTask(appState, 1);
            // The label shown in connection hints is chosen by the smallest screen width: below
            // 600dp gives the phone word, 600dp or more gives the tablet word.
            appState.synth.tabletLabel = appState.context.getResources().getConfiguration().smallestScreenWidthDp < 600 ? "手机" : "平板";
        }
        controller = appState.synth;
        setBackgroundColor(0xfff2f2f7);
        // Clickable so taps on the panel don't fall through to views underneath.
        setClickable(true);
        // Root column that fills the panel (-1 is MATCH_PARENT in both directions); rebuild
        // empties it and fills it again on every pass.
        root = UiScale.createColumn(context);
        addView(root, new LayoutParams(-1, -1));
        // Window insets go to a dedicated listener that receives this panel.
        setOnApplyWindowInsetsListener(new PanelInsetsListener(this));
    }

    /** Full-screen page that re-renders itself through the runnable it holds. */
    public static void showFullPage(PianoPanelView panel) {
        PopupOverlay overlay = new PopupOverlay(panel, false);
        overlay.view.setBackgroundColor(0xfff2f2f7);
        Runnable[] render = new Runnable[1];
        DispatchTask2 task = new DispatchTask2(panel, overlay, render, 3);
        render[0] = task;
        task.run();
        overlay.show();
    }

    /**
     * The holder array is filled after the dialog is built, so the OK callback can reach the
     * dialog that owns it. Devices are reloaded and the close and dismiss actions are attached
     * before clearContent and show, so the first fill already sees the current device list.
     */
    public static void showSettings(PianoPanelView panel) {
        KeyboardPanel[] holder = new KeyboardPanel[1];
        KeyboardPanel dialog = new KeyboardPanel(panel, "琴控设置", null, null, "好", new LibraryTask(panel, holder, 1));
        holder[0] = dialog;
        PianoPairManager mgr = panel.controller;
        if (mgr.settings.isSingle) {
            panel.pageIndex = 0;
        }
        mgr.reloadDevices();
        dialog.onClose = new PianoSetupRunnable(panel, dialog, 0);
        PopupOverlay overlay = (PopupOverlay) dialog.window;
        overlay.onDismiss = new ViewerAction(panel, 12);
        dialog.clearContent();
        overlay.show();
    }

    public static void toggleFaders(PianoPanelView panel) {
        // The stored flag defaults to true, so the first toggle hides the faders. The rebuild
        // updates both the header icon and the fader trays to the new value.
        panel.appState.getPrefs().edit().putBoolean("kcFaders", !panel.isFadersVisible()).apply();
        panel.rebuild();
    }

    /**
     * Registers only while attached, and reloads devices so that the first rebuild after attaching
     * sees the current device list.
     */
    @Override public final void onAttachedToWindow() {
        super.onAttachedToWindow();
        controller.listeners.add(this);
        controller.reloadDevices();
    }

    /**
     * The listener is removed first so that no state event reaches a detached panel; after that
     * the session is cleared and the settings are saved.
     */
    @Override public final void onDetachedFromWindow() {
        controller.listeners.remove(this);
        controller.clearSession();
        controller.saveSettings();
        super.onDetachedFromWindow();
    }

    /**
     * The rebuild is posted so it runs outside the size callback. Example: a 1080x1920 panel
     * turned to 1920x1080 has w > h true while landscape is still false, so it rebuilds; a resize
     * that keeps the orientation does not rebuild once laidOut is set.
     */
    @Override public final void onSizeChanged(int w, int h, int old_w, int old_h) {
        super.onSizeChanged(w, h, old_w, old_h);
        // Rebuild on the first sized pass and whenever the orientation flips.
        if (!laidOut || (w > h) != landscape)
            post(new ViewerAction(this, 0));
    }

    /**
     * Handles manager events by code and ignores codes it does not know. Code 1 rebuilds
     * everything, 2 refreshes only the status line, 5 refreshes the title text, 4 re-runs each
     * open popup's refresh action, and 3 opens the model picker for a pending hint.
     */
    @Override public final void onPianoStateChanged(final int event) {
        switch (event) {
            case 1: {
                rebuild();
                break;
            }
            case 5: {
                // titleView may still be null, so the title text is set only when it exists.
                if (titleView != null)
                    titleView.setText(controller.statusText);
                break;
            }
            case 2: {
                updateStatusBar();
                break;
            }
            case 4: {
                for (PopupOverlay popup : dialogs) {
                    DelayedAction2 p = popup.popup;
                    if (p != null) p.run();
                }
                break;
            }
            case 3: {
                // The picker needs a built, sized panel. If the panel is not ready, the hint stays
                // pending and the next rebuild opens it instead.
                if (controller.pendingHint == null || !laidOut
                        || getWidth() <= 0) break;
                // h.kind is passed as the slot index, so the hint decides which slot the picker
                // edits.
                NamedValue h = controller.pendingHint;
                showPianoPicker(h.kind, h);
                break;
            }
        }
    }

    /**
     * The line is hidden while the message is empty. A sticky message uses white text on a strong
     * background at 85% alpha; any other message uses black text on a faint background at 18%
     * alpha.
     */
    public final void updateStatusBar() {
        TextView status = statusView;
        if (status == null) return;
        status.setVisibility(controller.message.isEmpty() ? GONE : VISIBLE);
        status.setText(controller.message);
        status.setTextColor(controller.messageSticky ? -1 : 0xff000000);
        status.setBackgroundColor(UiScale.withAlpha(controller.messageSticky ? 0xffff3b30 : 0xff34c759, controller.messageSticky ? 0.85f : 0.18f));
    }

    /**
     * Rebuilds the whole tree from controller state. A zero width means the panel has not been
     * laid out yet; returning early keeps laidOut false, so onSizeChanged still triggers the first
     * real build.
     */
    public final void rebuild() {
        if (getWidth() == 0) return;
        laidOut = true;
        // Remember each card's scroll before tearing the tree down.
        for (Map.Entry<String,ScrollView> card : scrollViews.entrySet())
            scrollPositions.put(card.getKey(), card.getValue().getScrollY());
        // The map is cleared because createScrollView registers every scroll view of the new tree
        // again under the same keys. Old views must not be read by the next rebuild.
        scrollViews.clear();
        root.removeAllViews();
        // Header.
        LinearLayout header;
        // Compact screens get 44dp icon buttons and a two-line title block; larger screens get
        // labelled action buttons beside a one-line title and subtitle.
        if (UiScale.compactScreen) {
            header = UiScale.createRow(activity);
            header.setBackgroundColor(0xf2f9f9f9);
            header.setPadding(UiScale.dp(14), UiScale.dp(4), UiScale.dp(6), UiScale.dp(4));
            header.addView(UiScale.createIconView(24, 0xE521, 0xff000000, activity));
            LinearLayout titleBox = UiScale.createColumn(activity);
            titleBox.addView(UiScale.createText(activity, "琴控", 20, 0xff000000, 2));
            TextView subTitle = UiScale.createText(activity, connectionStatus(), 12, 0x993c3c43, 0);
            subTitle.setMaxLines(1); subTitle.setEllipsize(TruncateAt.END);
            titleBox.addView(subTitle);
            // The title block is given weight 1 on the next line, so it takes all the space the
            // fixed 44dp buttons leave and its one-line subtitle ellipsizes.
            header.addView(titleBox, UiScale.createMargins(0, -2, 6, 0, 2, 0));
            ((LinearLayout.LayoutParams) titleBox.getLayoutParams()).weight = 1;
            // The mixer button appears only when at least one picked slot uses the pa or psr
            // model.
            if (hasDigitalPiano()) {
                View mixer = UiScale.createIconView(24, 0xE429, 0xff007aff, activity);
                UiScale.bindPress(mixer, new ViewerAction(this, 1));
                mixer.setContentDescription("伴奏调音台");
                header.addView(mixer, new LinearLayout.LayoutParams(UiScale.dp(44), UiScale.dp(44)));
            }
            View faders = UiScale.createIconView(24, 0xE01D, 0xff007aff, activity);
            UiScale.bindPress(faders, new ViewerAction(this, 2));
            // The description names the action the button will perform, and the icon is dimmed to
            // 0.45 alpha while the faders are hidden.
            faders.setContentDescription(!isFadersVisible() ? "显示推子" : "收起推子");
            faders.setAlpha(isFadersVisible() ? 1.0f : 0.45f);
            header.addView(faders, new LinearLayout.LayoutParams(UiScale.dp(44), UiScale.dp(44)));
            boolean edit_mode = editing;
            // The same button reads as done while editing and edit otherwise, and its text style
            // changes with the mode.
            TextView edit = UiScale.createText(activity, edit_mode ? "完成" : "编辑", 17, 0xff007aff, edit_mode ? 2 : 1);
            edit.setGravity(Gravity.CENTER);
            UiScale.bindPress(edit, new ViewerAction(this, 3));
            header.addView(edit, new LinearLayout.LayoutParams(UiScale.dp(48), UiScale.dp(44)));
            View settings = UiScale.createIconView(24, 0xE8B8, 0xff007aff, activity);
            UiScale.bindPress(settings, new ViewerAction(this, 4));
            settings.setContentDescription("设置");
            header.addView(settings, new LinearLayout.LayoutParams(UiScale.dp(44), UiScale.dp(44)));
            View close = UiScale.createIconView(30, 0xE5C9, 0xff8e8e93, activity);
            UiScale.bindPress(close, new ViewerAction(this, 5));
            close.setContentDescription("关闭");
            header.addView(close, new LinearLayout.LayoutParams(UiScale.dp(44), UiScale.dp(44)));
        } else {
            header = UiScale.createRow(activity);
            header.setBackgroundColor(0xf2f9f9f9);
            header.setPadding(UiScale.dp(16), UiScale.dp(6), UiScale.dp(12), UiScale.dp(6));
            header.addView(UiScale.createIconView(28, 0xE521, 0xff000000, activity));
            header.addView(UiScale.createText(activity, "琴控", 22, 0xff000000, 2), UiScale.createMargins(-2, -2, 10, 0, 12, 0));
            TextView subTitle = UiScale.createText(activity, connectionStatus(), 16, 0x993c3c43, 0);
            subTitle.setMaxLines(1); subTitle.setEllipsize(TruncateAt.END);
            // Zero width with weight 1 lets the subtitle absorb the free width of the row and
            // ellipsize instead of pushing the buttons off screen.
            header.addView(subTitle, new LinearLayout.LayoutParams(0, -2, 1));
            if (hasDigitalPiano())
                header.addView(createActionButton(0xE429, "伴奏调音台", new ViewerAction(this, 6)));
            header.addView(createActionButton(0xE01D, isFadersVisible()?"收起推子":"显示推子", new ViewerAction(this, 7)));
            boolean edit_mode = editing;
            header.addView(createActionButton(edit_mode ? 0xE5CA : 0xE3C9, edit_mode ? "完成" : "编辑", new ViewerAction(this, 8)));
            header.addView(createActionButton(0xE8B8, "设置", new ViewerAction(this, 9)));
            View close = UiScale.createIconView(32, 0xE5C9, 0xff8e8e93, activity);
            UiScale.bindPress(close, new ViewerAction(this, 10));
            close.setContentDescription("关闭");
            header.addView(close, UiScale.createMargins(-2, -2, 6, 0, 0, 0));
        }
        root.addView(header);
        // Nothing connected: banner with a retry button.
        if (controller.devices.isEmpty()) {
            LinearLayout banner = UiScale.createRow(activity);
            banner.setBackgroundColor(0x59ffcc00);
            banner.setPadding(UiScale.dp(16), UiScale.dp(8), UiScale.dp(16), UiScale.dp(8));
            banner.addView(UiScale.createIconView(22, 0xE4FA, 0xff000000, activity));
            // Child 1 is this message, placed after the icon; the next line gives it weight 1 so
            // the retry text sits at the right edge of the banner.
            banner.addView(UiScale.createText(activity, "没连上琴：用 USB 线把" + controller.tabletLabel + "接到琴的 USB TO HOST，或接 USB-MIDI 盒子", 16, 0xff000000, 1), UiScale.createMargins(0, -2, 10, 0, 10, 0));
            ((LinearLayout.LayoutParams) banner.getChildAt(1).getLayoutParams()).weight = 1;
            TextView refresh = UiScale.createText(activity, "重新找琴", 17, 0xff007aff, 0);
            // The retry text runs a manager task directly instead of going through the panel.
            UiScale.bindPress(refresh, new SynthActionTask(controller, 3));
            banner.addView(refresh);
            root.addView(banner);
        }
        // Status line, kept live by updateStatusBar().
        statusView = UiScale.createText(activity, "", 16, 0xff000000, 1);
        statusView.setGravity(Gravity.CENTER);
        statusView.setPadding(UiScale.dp(14), UiScale.dp(6), UiScale.dp(14), UiScale.dp(6));
        root.addView(statusView, new LinearLayout.LayoutParams(-1, -2));
        // Called here so that a message that already exists shows at once, instead of waiting for
        // the next code 2 event.
        updateStatusBar();
        // Cards side by side when wider than tall; a compact portrait screen
        // stacks them in one scroll view.
        boolean wide = getWidth() > getHeight();
        landscape = wide;
        // Slot indexes come from the settings. There is one card per entry, in this order, and
        // each card is built for the index stored at that position, not for the loop counter.
        int[] layers = controller.settings.getIndexes();
        // Compact portrait: every card wraps its content inside one shared scroll view keyed page.
        // Cards are built segmented, with the outer scroll covering the whole card.
        if (UiScale.compactScreen && !wide) {
            ScrollView paged = createScrollView("page");
            LinearLayout pageCard = UiScale.createColumn(activity);
            pageCard.setPadding(UiScale.dp(10), UiScale.dp(10), UiScale.dp(10), UiScale.dp(10));
            for (int layer = 0; layer < layers.length; layer++) {
                pageCard.addView(buildInstrumentCard(layers[layer], true, true),
                    UiScale.createMargins(-1, -2, 0, layer > 0 ? 10 : 0, 0, 0));
            }
            paged.addView(pageCard);
            // Height 0 with weight 1 gives the card area all the space left under the header, the
            // banner and the status line.
            root.addView(paged, new LinearLayout.LayoutParams(-1, 0, 1));
        } else {
            // Wide screens use a row where each card has width 0 and weight 1, so the cards share
            // the width equally; portrait screens share the height the same way. Example: three
            // slots in landscape each get a third of the width, less a 10dp gap before every card
            // except the first.
            LinearLayout cards = wide ? UiScale.createRow(activity) : UiScale.createColumn(activity);
            cards.setGravity(Gravity.FILL);
            cards.setPadding(UiScale.dp(10), UiScale.dp(10), UiScale.dp(10), UiScale.dp(10));
            for (int layer = 0; layer < layers.length; layer++) {
                LinearLayout.LayoutParams params = wide ? new LinearLayout.LayoutParams(0, -1, 1)
                    : new LinearLayout.LayoutParams(-1, 0, 1);
                if (layer > 0) {
                    if (wide) params.leftMargin = UiScale.dp(10);
                    else params.topMargin = UiScale.dp(10);
                }
                cards.addView(buildInstrumentCard(layers[layer],
                    UiScale.compactScreen, false), params);
            }
            root.addView(cards, new LinearLayout.LayoutParams(-1, 0, 1));
        }
        // Only keys that exist in the new tree and have a saved position above 0 are restored. The
        // restore is posted so it runs after the new views are attached.
        for (Map.Entry<String,ScrollView> card : scrollViews.entrySet()) {
            Integer y = scrollPositions.get(card.getKey());
            if (y != null && y > 0)
                card.getValue().post(new EventTask(card, y, 4));
        }
        // A pending model hint opens the picker when no dialog is showing.
        if (controller.pendingHint != null && dialogs.isEmpty()) {
            // showPianoPicker clears pendingHint when a hint is given, so the picker is not opened
            // again by the next rebuild.
            NamedValue h = controller.pendingHint;
            showPianoPicker(h.kind, h);
        }
    }

    // ---- Instrument card: toolbar + segmented programs / sets ----

    public final LinearLayout buildInstrumentCard(int idx, boolean segmented, boolean scrollWholeCard) {
        // Builds one slot's card. A segmented card stacks filter tabs, the tone grid and a
        // horizontally scrolling fader tray; a wide card puts a scrolling grid on the left and the
        // fader tray on the right. When the card is segmented but scrollWholeCard is false
        // (compact landscape), it gets its own scroll view keyed b plus idx; in compact portrait
        // the outer page scroll covers it.
        final PianoPairManager mgr = controller;
        final DeviceConfig dev = mgr.slotFor(idx);
        Activity context = activity;
        LinearLayout card = UiScale.createColumn(activity);
        card.setBackground(UiScale.createRoundedBackground(0xffffffff, 16));
        card.setPadding(UiScale.dp(12), UiScale.dp(12), UiScale.dp(12), UiScale.dp(12));
        if (!dev.picked) {
            // No piano set for this slot yet: centered hint and a manual pick button.
            LinearLayout empty = UiScale.createColumn(context);
            empty.setGravity(Gravity.CENTER_HORIZONTAL);
            empty.setPadding(0, UiScale.dp(8), 0, UiScale.dp(8));
            // The empty state still shows the slot label, so it is clear which slot needs a model.
            empty.addView(UiScale.createText(context, mgr.slotLabel(idx), 20, 0xff000000, 2), new LinearLayout.LayoutParams(-1, -2));
            empty.addView(UiScale.createIconView(52, 0xE521, 0x993c3c43, context), UiScale.createMargins(-2, -2, 0, 24, 0, 0));
            TextView line1 = UiScale.createText(context, "还没设置琴，接上后会自动匹配型号", 20, 0xff000000, 1);
            line1.setGravity(Gravity.CENTER);
            empty.addView(line1, UiScale.createMargins(-2, -2, 0, 14, 0, 0));
            TextView line2 = UiScale.createText(context, "用 USB 线把" + mgr.tabletLabel + "接到琴的 USB TO HOST（或 USB-MIDI 盒子），型号会自动填好；无法匹配时请手动选型号。", 16, 0x993c3c43, 0);
            line2.setGravity(Gravity.CENTER);
            line2.setLineSpacing(UiScale.dp(3), 1);
            // The hint width is the panel width less 64dp, kept between 200dp and 460dp. Example:
            // if dp(64), dp(200) and dp(460) are 128, 400 and 920 pixels and the panel is 1080
            // wide, then 1080 - 128 = 952, which is capped to 920.
            empty.addView(line2, UiScale.createMargins(Math.min(UiScale.dp(460), Math.max(UiScale.dp(200), getWidth() - UiScale.dp(64))), -2, 0, 14, 0, 0));

            LinearLayout pick_btn = UiScale.createItemRow(context, 0xE896, "手动选型号", 0xffffffff, 17, 1);
            pick_btn.setBackground(UiScale.createRoundedBackground(0xff007aff, 14));
            pick_btn.setPadding(UiScale.dp(22), UiScale.dp(14), UiScale.dp(22), UiScale.dp(14));
            // This action, built with the slot index and code 0, is the manual model pick.
            UiScale.bindPress(pick_btn, new RunnableAction(this, idx, 0));
            empty.addView(pick_btn, UiScale.createMargins(-2, -2, 0, 14, 0, 0));

            // The names of connected devices are listed only when at least one is connected.
            if (!mgr.devices.isEmpty()) {
                TextView held = UiScale.createText(context, "连着：" + PianoPairManager.joinVoiceNames(mgr.devices), 13, 0x993c3c43, 0);
                held.setGravity(Gravity.CENTER);
                empty.addView(held, UiScale.createMargins(-2, -2, 0, 14, 0, 0));
            }
            // This branch uses the same b plus idx key as a picked card, so the saved scroll
            // position carries over once a model is chosen.
            if (segmented && !scrollWholeCard) {
                ScrollView emptyScroll = createScrollView("b" + idx);
                emptyScroll.addView(empty);
                card.addView(emptyScroll, new LinearLayout.LayoutParams(-1, -1));
            } else {
                card.addView(empty, new LinearLayout.LayoutParams(-1, -2));
            }
            return card;
        }
        // Every later row is added to scrollContent: the card itself, or a column inside the
        // card's own scroll view.
        ViewGroup scrollContent = card;
        if (segmented && !scrollWholeCard) {
            ScrollView emptyScroll = createScrollView("b" + idx);
            scrollContent = UiScale.createColumn(context);
            emptyScroll.addView(scrollContent);
            card.addView(emptyScroll, new LinearLayout.LayoutParams(-1, -1));
        }

        // Toolbar: name + model and channel + current tone, then the slot's description line.
        DeviceConfig toolbarDevice = mgr.slotFor(idx);
        LinearLayout toolbar = UiScale.createColumn(context);
        LinearLayout toolbarRow = UiScale.createRow(context);
        toolbarRow.setGravity(Gravity.BOTTOM);
        TextView toolbarTitle = UiScale.createText(context, mgr.slotLabel(idx), 20, 0xff000000, 2);
        toolbarTitle.setMaxLines(1); toolbarTitle.setEllipsize(TruncateAt.END);
        toolbarRow.addView(toolbarTitle);
        TextView keyboardKind = UiScale.createText(context, toolbarDevice.model.shortName + " · 通道 " + toolbarDevice.channel, 12, 0x993c3c43, 0);
        keyboardKind.setMaxLines(1); keyboardKind.setEllipsize(TruncateAt.END);
        toolbarRow.addView(keyboardKind, UiScale.createMargins(-2, -2, 8, 0, 4, 2));

        // A zero-width spacer with weight 1 pushes the current tone name to the right end of the
        // toolbar row.
        View widthSpacer = new View(context);
        widthSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1));
        toolbarRow.addView(widthSpacer);

        // The current tone is shown only when curId matches a tone, and its width is capped at
        // half the panel so the slot label and model keep some room.
        Marker activeTab = toolbarDevice.findTone(toolbarDevice.curId);
        if (activeTab != null) {
            TextView currentTone = UiScale.createText(context, activeTab.title, 17, 0xff007aff, 1);
            currentTone.setMaxLines(1); currentTone.setEllipsize(TruncateAt.END);
            currentTone.setMaxWidth(getWidth()/2);
            toolbarRow.addView(currentTone);
        }
        toolbar.addView(toolbarRow, new LinearLayout.LayoutParams(-1, -2));
        TextView sourceText = UiScale.createText(context, mgr.describeSlot(idx), 11, 0x993c3c43, 0);
        sourceText.setMaxLines(1); sourceText.setEllipsize(TruncateAt.END);
        toolbar.addView(sourceText, UiScale.createMargins(-1, -2, 0, 2, 0, 0));
        scrollContent.addView(toolbar, new LinearLayout.LayoutParams(-1, -2));

        // Edit buttons sit in a horizontal scroller, so extra model-specific buttons scroll
        // sideways instead of squeezing the row. The import button appears for one exact model and
        // the grid builder for that model's whole family.
        if (editing) {
            // Edit bar: add a tone button; Yamaha models also get import and grid builders.
            DeviceConfig editDevice = mgr.slotFor(idx);
            HorizontalScrollView actionScroller = new HorizontalScrollView(context);
            actionScroller.setHorizontalScrollBarEnabled(false);
            LinearLayout editBar = UiScale.createRow(context);
            editBar.addView(createTextButton(0xE145, "加按钮", true, new RunnableAction(this, idx, 1)));
            if (editDevice.model == KeyboardModel.yamahaM)
                editBar.addView(createTextButton(0xE2C4, "从琴里读 Live Set", false, new RunnableAction(this, idx, 2)), UiScale.createMargins(-2, -2, 8, 0, 0, 0));
            if (editDevice.model.isYamaha())
                editBar.addView(createTextButton(0xE9B0, "按页建格子", false, new EventTask(this, editDevice, 5)), UiScale.createMargins(-2, -2, 8, 0, 0, 0));
            actionScroller.addView(editBar);
            scrollContent.addView(actionScroller, UiScale.createMargins(-1, -2, 0, 8, 0, 0));
        }

        // Scene buttons, when the device shows scenes.
        if (dev.model.isYamaha() && dev.showScenes) {
            DeviceConfig sceneDevice = mgr.slotFor(idx);
            Marker current = sceneDevice.findTone(sceneDevice.curId);
            // Scene names come from the current tone's extra text, split on ASCII or full-width
            // commas. With no current tone, every tab shows only its number.
            String[] sceneNames = (current == null)
                ? new String[0] : current.extra.split("[,，]");
            // The scene count is clamped to the range 1 to 8, with 4 tabs per row on segmented
            // cards and 8 otherwise. Example: sceneCount 6 on a segmented card gives row 0 with
            // scenes 0 to 3 and row 1 with scenes 4 and 5, labelled 场景 1 to 场景 6.
            int sceneCount = Math.max(1, Math.min(8, sceneDevice.sceneCount));
            int scenesPerRow = segmented ? 4 : 8;
            ViewGroup sceneGroup = UiScale.createColumn(context);
            for (int row = 0; row * scenesPerRow < sceneCount; row++) {
                LinearLayout sceneRow = UiScale.createRow(context);
                for (int scene = row*scenesPerRow;
                     scene < Math.min(sceneCount, row*scenesPerRow + scenesPerRow); scene++) {
                    // The tab whose index equals curScene is drawn in the active colour with white
                    // text.
                    boolean tab_active = sceneDevice.curScene == scene;
                    LinearLayout tab = UiScale.createColumn(context);
                    tab.setGravity(Gravity.CENTER);
                    tab.setBackground(UiScale.createRoundedBackground(tab_active ? 0xffff9500 : 0x1f767680, 10));
                    tab.setMinimumHeight(UiScale.dp(46));
                    TextView sceneNum = UiScale.createText(context, "场景 " + (scene+1), 15, tab_active?0xffffffff:0xff000000, 2);
                    tab.addView(sceneNum, new LinearLayout.LayoutParams(-2, -2));
                    // A name that is missing or blank leaves the tab with only its scene number.
                    if (scene < sceneNames.length && !sceneNames[scene].trim().isEmpty()) {
                        TextView sceneTitle = UiScale.createText(context, sceneNames[scene].trim(), 11, tab_active?0xffffffff:0xff000000, 0);
                        sceneTitle.setMaxLines(1); sceneTitle.setEllipsize(TruncateAt.END);
                        tab.addView(sceneTitle, new LinearLayout.LayoutParams(-2, -2));
                    }
                    LinearLayout.LayoutParams tab_layout = new LinearLayout.LayoutParams(0, -2, 1);
                    // The 6dp gap goes only between tabs in the same row, never before the first
                    // tab of a row.
                    if (scene > row*scenesPerRow) tab_layout.leftMargin = UiScale.dp(6);
                    // The click handler receives both the slot index and the zero-based scene
                    // index.
                    UiScale.bindPress(tab, new SlotClickListener(this, idx, scene));
                    sceneRow.addView(tab, tab_layout);
                }
                sceneGroup.addView(sceneRow, UiScale.createMargins(-1, -2, 0, row > 0 ? 6 : 0, 0, 0));
            }
            scrollContent.addView(sceneGroup, UiScale.createMargins(-1, -2, 0, 8, 0, 0));
        }

        // Filter tabs are added only when the device reports at least one category.
        if (segmented) {
            // Segmented card: filter tabs, tones and a scrolling fader tray stacked.
            if (!dev.categories().isEmpty())
                scrollContent.addView(buildFilterTabs(idx), UiScale.createMargins(-1, -2, 0, 8, 0, 0));
            scrollContent.addView(buildToneButtons(idx, true), UiScale.createMargins(-1, -2, 0, 8, 0, 0));
            if (isFadersVisible()) {
                LinearLayout tray = buildChannelFaders(idx);
                if (tray != null) {
                    HorizontalScrollView trayScroll = new HorizontalScrollView(context);
                    trayScroll.setHorizontalScrollBarEnabled(false);
                    // The tray wraps its width and fills the height of its scroller, which is a
                    // fixed 210dp tall; channels beyond the screen width scroll sideways.
                    trayScroll.addView(tray, new FrameLayout.LayoutParams(
                        -2, -1));
                    scrollContent.addView(trayScroll,
                        UiScale.createMargins(-1, UiScale.dp(210), 0, 8, 0, 0));
                }
            }
            return card;
        }
        // Wide card: scrolling tone grid on the left, fader tray on the right.
        LinearLayout wideBody = UiScale.createRow(context);
        wideBody.setGravity(Gravity.TOP);
        ViewGroup columnBox = UiScale.createColumn(context);
        if (!dev.categories().isEmpty())
            columnBox.addView(buildFilterTabs(idx), UiScale.createMargins(-1, -2, 0, 0, 0, 8));
        // The key g plus idx lets this grid keep its scroll position across rebuilds, separately
        // from the b keys of segmented cards.
        ScrollView columnScr = createScrollView("g" + idx);
        columnScr.addView(buildToneButtons(idx, false));
        columnBox.addView(columnScr, new LinearLayout.LayoutParams(-1, 0, 1));
        wideBody.addView(columnBox, new LinearLayout.LayoutParams(0, -1, 1));
        if (isFadersVisible()) {
            LinearLayout tray = buildChannelFaders(idx);
            if (tray != null)
                wideBody.addView(tray, UiScale.createMargins(-2, -1, 10, 0, 0, 0));
        }
        // Height 0 here, followed by weight 1 on the next line, makes the body fill the rest of
        // the card below the toolbar and any edit or scene rows.
        scrollContent.addView(wideBody, UiScale.createMargins(-1, 0, 0, 8, 0, 0));
        ((LinearLayout.LayoutParams) wideBody.getLayoutParams()).weight = 1;
        return card;
    }

    public final HorizontalScrollView buildFilterTabs(final int idx) {
        // The tab list is an empty string for the all-tab, followed by the device categories in
        // order. The tab equal to curCategory is highlighted, so an empty curCategory highlights
        // the all-tab. Tapping a tab passes its category string, empty for all, to a task for this
        // device.
        final DeviceConfig dev = controller.slotFor(idx);
        Activity context = activity;
        HorizontalScrollView horizontalScroller = new HorizontalScrollView(context);
        horizontalScroller.setHorizontalScrollBarEnabled(false);
        LinearLayout tabRow = UiScale.createRow(context);
        ArrayList<String> tab_order = new ArrayList<>();
        tab_order.add("");
        tab_order.addAll(dev.categories());
        for (String category_name : tab_order) {
            boolean tab_match = dev.curCategory.equals(category_name);
            TextView tab = UiScale.createText(context, category_name.isEmpty() ? "全部" : category_name,
                16, tab_match ? 0xffffffff : 0xff000000, 1);
            tab.setMaxLines(1); tab.setEllipsize(TruncateAt.END);
            tab.setBackground(UiScale.createRoundedBackground(tab_match ? 0xff007aff : 0x1f767680, 100));
            tab.setPadding(UiScale.dp(14), UiScale.dp(8), UiScale.dp(14), UiScale.dp(8));
            UiScale.bindPress(tab, new DispatchTask2(this, dev, category_name, 2));
            // The first tab has no leading margin and every later tab gets 6dp, judged by how many
            // tabs are already in the row.
            tabRow.addView(tab, UiScale.createMargins(-2, -2, tabRow.getChildCount() > 0 ? 6 : 0, 0, 0, 0));
        }
        horizontalScroller.addView(tabRow);
        return horizontalScroller;
    }

    /** Sheet with an option drawn in red (destructive). */
    public final void showActionSheet(String title, String message, String[] options, int destructiveIndex, IntConsumer consumer) {
        // Passes -1 as the checked index, so no option gets a check mark.
        showSheet(title, message, options, -1, destructiveIndex, consumer);
    }

    public final String connectionStatus() {
        PianoPairManager mgr = controller;
        // Falls back to the not-connected text when the device list is empty; otherwise it joins
        // the device names after the connected prefix.
        return mgr.devices.isEmpty() ? "没连琴" : "连着 " + PianoPairManager.joinVoiceNames(mgr.devices);
    }

    public final View createDivider() {
        View row_divider = new View(activity);
        row_divider.setBackgroundColor(0x4a3c3c43);
        // Half a dp, but never less than one pixel, so the divider stays visible on low-density
        // screens where dp(0.5f) could round to 0.
        int divider_height = Math.max(1, UiScale.dp(0.5f));
        row_divider.setLayoutParams(new LinearLayout.LayoutParams(-1, divider_height));
        return row_divider;
    }

    // ---- Fader tray: one fader per enabled channel, or a single volume fader ----

    public final LinearLayout buildChannelFaders(int idx) {
        // Returns a row of faders, or null when there is nothing to show; every caller skips a
        // null tray.
        Activity context = activity;
        DeviceConfig dev = controller.slotFor(idx);
        LinearLayout tray = UiScale.createRow(context);
        tray.setGravity(Gravity.FILL_VERTICAL);
        KeyboardModel model = dev.model;
        // Per-channel faders are used for the pa model and for models where isPsrFamily holds;
        // each picks its own track list.
        boolean perChannelFaders = model == KeyboardModel.pa || model.isPsrFamily();
        if (perChannelFaders) {
            List<PartCount> channels = dev.model.isPsrFamily() ? dev.psrTracks
                : dev.model == KeyboardModel.pa ? dev.tracks : new ArrayList<>();
            // Disabled channels are skipped. Each fader is 58dp wide and gets a 6dp gap when it is
            // not the first.
            for (PartCount channel : channels) {
                if (!channel.enabled) {
                    continue;
                }
                tray.addView(new VolumeSlider(context, channel.name, "通道" + channel.channel, channel.volume, new PartVolumeConsumer(this, idx, channel, 0)),
                    UiScale.createMargins(UiScale.dp(58), -1, tray.getChildCount() > 0 ? 6 : 0, 0, 0, 0));
            }
            // When every channel is disabled the method returns null instead of an empty tray, so
            // no blank scroller is added.
            return tray.getChildCount() == 0 ? null : tray;
        }
        // Other models get a single fader, and only when showVolume is set.
        if (!dev.showVolume) {
            return null;
        }
        KeyboardModel volumeModel = dev.model;
        // The fader subtitle depends on the model: a whole-unit label for one model, the slot's
        // channel for another group, and a master-volume label otherwise.
        VolumeSlider volume = new VolumeSlider(context, "音量",
            volumeModel == KeyboardModel.yamahaM ? "整机" : volumeModel.isRolandOrCasio() ? "通道" + dev.channel : "总音量",
            dev.volume, new VolumeConsumer(this, idx));
        tray.addView(volume, new LinearLayout.LayoutParams(UiScale.dp(58), -1));
        return tray;
    }

    public final LinearLayout buildToneButtons(int idx, boolean segmented) {
        // Builds the tone grid for a slot, with a model-specific hint above it when the device has
        // no tones yet; the grid itself is always added.
        final PianoPairManager mgr = controller;
        final DeviceConfig dev = mgr.slotFor(idx);
        Activity context = activity;
        LinearLayout column = UiScale.createColumn(context);
        if (dev.tones.isEmpty()) {
            String message;
            // The hint is chosen by the model's enum ordinal, so reordering KeyboardModel changes
            // which text each model shows. Ordinals 3 and 4 share one text, and any ordinal above
            // 6 gets the generic one.
            switch (dev.model.ordinal()) {
                case 0:
                    message = "还没有音色按钮。点右上角「编辑」→「从琴里读 Live Set」，把琴里排好的 Live Set 名字一次导进来；也可以一个个加。"; break;
                case 1:
                    message = "还没有音色按钮。点右上角「编辑」→「按页建格子」建 Live Set 按钮，或「加按钮」一个个加。"; break;
                case 2:
                    message = "还没有音色按钮。点右上角「编辑」→「加按钮」：从出厂音色表里挑，或点「从琴上读取」后在琴上选一下自动填好。琴上 MIDI 设置的 Receive 页要把通道设成 Right1 等键盘声部。"; break;
                case 3:
                case 4:
                    message = "还没有音色按钮。点右上角「编辑」→「加按钮」，填 Bank MSB / LSB / 音色号（琴说明书的 Voice List 里有），或点「从琴上读取」后在琴上选一下自动填好。琴上 MIDI 设置的 Receive 页要把通道设成 Right1 等键盘声部。"; break;
                case 5:
                    message = "还没有音色按钮。点右上角「编辑」→「加按钮」：可以填 Pa 的 Keyboard Set 位置（整组调用），也可以点「从琴上读取」后在琴上选一下自动填好。"; break;
                case 6:
                    message = "还没有音色按钮。点右上角「编辑」→「加按钮」，填 Program / Combi 的 Bank 和号码，或点「从琴上读取」后在琴上选一下自动填好。琴上 GLOBAL → MIDI 要开着收 Program Change 和 Bank。"; break;
                default:
                    message = "还没有音色按钮。点右上角「编辑」→「加按钮」，填 Bank / 音色号（琴说明书里查），或点「从琴上读取」后在琴上选一下自动填好。";
            }
            TextView hint = UiScale.createText(context, message, 16, 0x993c3c43, 0);
            hint.setLineSpacing(UiScale.dp(3), 1);
            column.addView(hint, UiScale.createMargins(-1, -2, 0, 20, 0, 20));
        }
        // Segmented cards pass 100 to the grid and wide cards pass 140.
        ViewGroup flow = new FlowGrid(context, segmented ? 100 : 140);
        ArrayList<Marker> tones_to_render = dev.tones;
        // Filtering applies only when curCategory is non-empty and still one of the categories; a
        // stale category shows every tone. Tones with an empty tagA are counted in the 其他
        // category.
        if (!dev.curCategory.isEmpty() && dev.categories().contains(dev.curCategory)) {
            tones_to_render = new ArrayList<>();
            for (Marker candidate : dev.tones)
                if ((candidate.tagA.isEmpty() ? "其他" : candidate.tagA).equals(dev.curCategory))
                    tones_to_render.add(candidate);
        }
        for (final Marker item : tones_to_render) {
            // A button is highlighted when its key equals the slot's current tone id, but never in
            // edit mode.
            boolean is_running = item.key.equals(mgr.slotFor(idx).curId) && !editing;
            // Texts stay centered in their column; the edit badge floats at the corner.
            FrameLayout button = new FrameLayout(context);
            button.setBackground(UiScale.createRoundedBackground(
                is_running ? 0xff007aff : 0x1f767680, 12));
            LinearLayout textColumn = UiScale.createColumn(context);
            textColumn.setGravity(Gravity.CENTER);
            textColumn.setPadding(UiScale.dp(6), UiScale.dp(6), UiScale.dp(6), UiScale.dp(6));
            // Besides the highlighted colour, blank tones use a grey title and all other tones use
            // black.
            int title_color = is_running ? 0xffffffff : (item.isBlank()?0x993c3c43:0xff000000);
            TextView title = UiScale.createText(context,
                item.title.isEmpty() ? "未命名" : item.title, 17,
                title_color, 1);
            title.setMaxLines(2); title.setEllipsize(TruncateAt.END);
            title.setGravity(Gravity.CENTER);
            textColumn.addView(title);
            // In edit mode, and on unset buttons, a line saying what the button sends.
            if (editing || item.isBlank()) {
                String contextLine;
                if (item.isBlank()) contextLine = "没设置";
                else {
                    // A non-null result holds three numbers: colors[0] selects the place label,
                    // colors[1] the category, and colors[2] a linear position. Categories under 9
                    // come from CATEGORY_NAMES and others show as 分类 plus the number. Example:
                    // colors[2] = 13 gives 第2页第6个, since 13/8+1 = 2 and 13%8+1 = 6.
                    int[] colors = item.parseColors();
                    if (colors != null) {
                        String cat = colors[1] < 9
                            ? PianoPairManager.CATEGORY_NAMES[colors[1]] : "分类"+colors[1];
                        String place = colors[0]==0x11 ? "User": colors[0]==0x12 ? "Direct User"
                            : colors[0]==0x13 ? "Local" : colors[0]==0x10 ? "出厂" : "库"+colors[0];
                        contextLine = "Pa 整组 " + place + " " + cat + " 第" + (colors[2]/8+1) + "页第" + (colors[2]%8+1) + "个";
                    } else if (!item.colorCode.isEmpty())
                        contextLine = "Pa 整组调用";
                    else if (!item.note.isEmpty()) {
                        // Counts the bytes whose high nibble is 0xC0, the MIDI Program Change
                        // status range, in the hex message to report the number of layers.
                        // Example: a message holding two such status bytes shows 多声部 2 层.
                        int layers = 0;
                        for (byte message_byte : MidiUtil.parseHex(item.note))
                            if ((message_byte & 0xf0) == 0xC0) layers++;
                        contextLine = "多声部 " + layers + " 层";
                    } else {
                        // Otherwise the line lists MSB and LSB when they are not negative, the
                        // program as lineNo+1, and the channel when flags is above 0, joined with
                        // dots. Example: startBar 0, endBar -1, lineNo 4, flags 0 gives MSB 0 · 音色
                        // 5.
                        ArrayList<String> contextParts = new ArrayList<>();
                        if (item.startBar >= 0) contextParts.add("MSB " + item.startBar);
                        if (item.endBar >= 0) contextParts.add("LSB " + item.endBar);
                        contextParts.add("音色 " + (item.lineNo + 1));
                        if (item.flags > 0) contextParts.add("通道" + item.flags);
                        contextLine = PianoPairManager.join(" · ", contextParts);
                    }
                }
                int context_color = title_color;
                // The context line uses 75% of the title's alpha, read with an unsigned shift.
                // Example: a title alpha of 0x99 (153) gives 0.75 * 153 / 255 = 0.45, while a
                // fully opaque title gives 0.75.
                float context_alpha = 0.75f * (context_color >>> 24) / 255f;
                int faded_context_color = UiScale.withAlpha(context_color, context_alpha);
                TextView context_label = UiScale.createText(context, contextLine, 11,
                    faded_context_color, 0);
                context_label.setMaxLines(1); context_label.setEllipsize(TruncateAt.END);
                textColumn.addView(context_label, UiScale.createMargins(-2, -2, 0, 3, 0, 0));
            }
            button.addView(textColumn, new FrameLayout.LayoutParams(-1, -1));
            // In edit mode a 15dp badge is pinned 3dp in from the top-right corner, laid over the
            // centered text.
            if (editing) {
                View badge = UiScale.createIconView(10, 0xE3C9, 0xffffffff, context);
                badge.setBackground(UiScale.createRoundedBackground(0xff007aff, 8));
                FrameLayout.LayoutParams badge_params =
                    new FrameLayout.LayoutParams(UiScale.dp(15), UiScale.dp(15), Gravity.TOP | Gravity.RIGHT);
                badge_params.topMargin = badge_params.rightMargin = UiScale.dp(3);
                button.addView(badge, badge_params);
            }
            // The tap handler gets the slot index and the tone, so the same press can select the
            // tone or open the editor depending on the mode.
            UiScale.bindPress(button, new TaskRunnable3(this, idx, item));
            flow.addView(button);
        }
        if (editing) {
            LinearLayout addBtn = UiScale.createItemRow(context, 0xE145, "加按钮", 0xff007aff, 17, 1);
            addBtn.setGravity(Gravity.CENTER);
            // Colour 0 leaves the fill transparent; the 2dp outline is dashed, with dash and gap
            // each 6 scaled units long.
            GradientDrawable dash = UiScale.createRoundedBackground(0, 12);
            float dashLength = UiScale.scale * 6;
            dash.setStroke(UiScale.dp(2), 0xff007aff, dashLength, dashLength);
            addBtn.setBackground(dash);
            UiScale.bindPress(addBtn, new RunnableAction(this, idx, 3));
            flow.addView(addBtn);
        }
        column.addView(flow, new LinearLayout.LayoutParams(-1, -2));
        return column;
    }

    /** True when a picked slot is a Pa or PSR model. */
    public final boolean hasDigitalPiano() {
        // Only picked slots count, and only an exact match of pa or psr, not every model in that
        // family.
        PianoPairManager mgr = controller;
        for (int slot : mgr.settings.getIndexes()) {
            if (mgr.slotFor(slot).picked) {
                KeyboardModel model = mgr.slotFor(slot).model;
                if (model == KeyboardModel.pa || model == KeyboardModel.psr) {
                    return true;
                }
            }
        }
        return false;
    }

    public final LinearLayout createActionButton(int icons, String label, ViewerAction action) {
        // Header action buttons share one style; the padding gives the blue icon and label a
        // larger touch area.
        LinearLayout btn = UiScale.createItemRow(activity, icons, label, 0xff007aff, 17, 1);
        btn.setPadding(UiScale.dp(6), UiScale.dp(8), UiScale.dp(6), UiScale.dp(8));
        UiScale.bindPress(btn, action);
        return btn;
    }

    /** Sheet with a check mark on the chosen option. */
    public final void showChoiceSheet(String title, String[] options, int checkedIndex, IntConsumer consumer) {
        // Passes -1 as the destructive index, so no option is drawn in red.
        showSheet(title, null, options, checkedIndex, -1, consumer);
    }

    /** Fills a dialog with the keyboard models, grouped, marking the current one. */
    public final void addModelList(KeyboardPanel dialog, KeyboardModel current, Consumer handler) {
        // Walks six brand groups by index, so brandLabels and brandGroups must each hold at least
        // six entries. Descriptions starting with 未实测 use a warning colour, the current model gets
        // a check icon, and tapping a row passes that model to the handler.
        for (int group = 0; group < 6; group++) {
            dialog.addTitle(KeyboardModel.brandLabels[group]);
            for (KeyboardModel model : KeyboardModel.brandGroups[group]) {
                ViewGroup row = dialog.addGroup();
                Activity context = activity;
                ViewGroup texts = UiScale.createColumn(context);
                texts.addView(UiScale.createText(context, model.label, 17, 0xff000000, 0));
                String note = model.description;
                texts.addView(UiScale.createText(context, note, 12, note.startsWith("未实测") ? 0xffff9500 : 0x993c3c43, 0),
                    UiScale.createMargins(-2, -2, 0, 2, 0, 0));
                row.addView(texts, new LinearLayout.LayoutParams(0, -2, 1));
                if (current == model) {
                    row.addView(UiScale.createIconView(20, 0xE5CA, 0xff007aff, context));
                }
                UiScale.bindPress(row, new EventTask(handler, model, 7));
            }
        }
    }

    /** Labelled number field with stepper buttons. */
    public final void addNumberRow(KeyboardPanel dialog, String label, int value, int min, int max, boolean allowOff, IntConsumer listener) {
        // current and typing are one-element arrays shared by the text parser and the stepper, so
        // both change the same value and can tell whether the user is mid-typing. A negative value
        // starts as an empty field, and the off hint 不发 is shown only when allowOff is set. Both
        // helpers receive min and max along with the listener.
        LinearLayout row = dialog.addGroup();
        dialog.createLabel(row, label);
        int[] current = {value};
        boolean[] typing = {false};
        EditText input = dialog.makeField(allowOff ? "不发" : "", value < 0 ? "" : "" + value,
            new ClampedIntParser(typing, current, max, min, allowOff, listener), true, true);
        row.addView(input, UiScale.createMargins(UiScale.dp(70), -2, 0, 0, 10, 0));
        ClampedEditTextSync stepper = new ClampedEditTextSync(min, current, max, typing, input, listener);
        StepRunnable4 down = new StepRunnable4(stepper, 0);
        StepRunnable4 up = new StepRunnable4(stepper, 1);
        row.addView(UiScale.createStepper(activity, down, up));
    }

    /**
     * Edits a copy of the tone, or a new Marker when tone is null, so the original changes only
     * through the save action. A new tone starts in the current filter category.
     */
    public final void showToneEditor(int idx, Marker tone) {
        PianoPairManager mgr = controller;
        DeviceConfig dev = mgr.slotFor(idx);
        Marker draft = tone != null ? tone.copy() : new Marker();
        if (tone == null && !dev.curCategory.isEmpty()) {
            draft.tagA = dev.curCategory;
        }
        // mode and paPosition are arrays so the content builder, the preview task and the save
        // action share and change the same values. Mode is 1 when a position parses or when a new
        // tone is added on the pa model, 2 when the draft has a note message, and 0 otherwise.
        int[] mode = {0};
        int[] paPosition = {17, 0, 1, 1};
        int[] parsed = draft.parseColors();
        if (parsed != null) {
            mode[0] = 1;
            paPosition[0] = parsed[0];
            // The category is capped at 8, and page and slot are stored 1-based. Example: a parsed
            // {17, 10, 13} becomes {17, 8, 2, 6}.
            paPosition[1] = Math.min(parsed[1], 8);
            paPosition[2] = parsed[2] / 8 + 1;
            paPosition[3] = parsed[2] % 8 + 1;
        } else if (!draft.note.isEmpty()) {
            mode[0] = 2;
        } else if (dev.model == KeyboardModel.pa && tone == null) {
            mode[0] = 1;
        }
        PreviewLoadTask toneDraft = new PreviewLoadTask(mode, draft, dev, paPosition);
        KeyboardPanel[] holder = new KeyboardPanel[1];
        KeyboardPanel dialog = new KeyboardPanel(this,
            (tone == null ? "加按钮 · " : "改按钮 · ") + mgr.slotLabel(idx), "取消", new LibraryTask(this, holder, 0), "保存",
            new ApplyEditRunnable(this, toneDraft, draft, tone, dev, holder));
        // Filled after the dialog is built so the cancel and save callbacks can reach it.
        holder[0] = dialog;
        PopupOverlay overlay = (PopupOverlay) dialog.window;
        // The popup action lets event 4 refresh this editor while it is open; dismissing the
        // editor runs manager task 4.
        overlay.popup = new DelayedAction2(dialog, 1);
        overlay.onDismiss = new SynthActionTask(mgr, 4);
        dialog.onClose = new VoiceSettingsPanel(this, dialog, draft, dev, mode, paPosition, idx, toneDraft, tone);
        dialog.clearContent();
        overlay.show();
    }

    public final void showPianoPicker(int idx, NamedValue hint) {
        KeyboardPanel[] holder = new KeyboardPanel[1];
        PianoPairManager mgr = controller;
        // Without a hint this is a plain model choice for slot idx. With a hint the dialog asks
        // which piano this is and offers a skip button instead of cancel.
        String title = hint == null ? "选型号 · " + mgr.slotLabel(idx) : "这是哪种琴？";
        String cancel = hint == null ? "取消" : "先不选";
        ArrayTaskRunnable close = new ArrayTaskRunnable(holder, 0);
        KeyboardPanel dialog = new KeyboardPanel(this, title, cancel, close, null, null);
        holder[0] = dialog;
        if (hint != null) {
            // pendingHint is cleared as soon as the picker opens, so neither rebuild nor event 3
            // opens it a second time.
            mgr.pendingHint = null;
        }
        dialog.onClose = new PatchSelectTask(idx, hint, dialog, this);
        PopupOverlay overlay = (PopupOverlay) dialog.window;
        overlay.onDismiss = new ViewerAction(this, 11);
        dialog.clearContent();
        overlay.show();
    }

    public final LinearLayout createTextButton(int kit, String label, boolean isPrimary, Runnable action) {
        // A primary button has white text on a solid blue background; a secondary one has blue
        // text on the same blue at 14% alpha.
        LinearLayout btn = UiScale.createItemRow(activity, kit, label, isPrimary ? 0xffffffff : 0xff007aff, 16, 0);
        btn.setBackground(UiScale.createRoundedBackground(isPrimary ? 0xff007aff : UiScale.withAlpha(0xff007aff, 0.14f), 18));
        btn.setPadding(UiScale.dp(14), UiScale.dp(8), UiScale.dp(16), UiScale.dp(8));
        UiScale.bindPress(btn, action);
        return btn;
    }

    /** A scroll view registered under a key so its position survives rebuilds. */
    public final ScrollView createScrollView(String key) {
        // A scroll view registered under a key already used in this build replaces the earlier one
        // in the map, and only the last view is saved and restored.
        ScrollView scroll = new ScrollView(activity);
        scroll.setVerticalScrollBarEnabled(false);
        scroll.setOverScrollMode(OVER_SCROLL_NEVER);
        scrollViews.put(key, scroll);
        return scroll;
    }

    public final void showSheet(String title, String message, String[] options, int checkedIndex, int destructiveIndex, IntConsumer consumer) {
        // Builds a centered card in a modal overlay: an optional title and message, then a
        // scrolling list with a divider above each option. Options equal to 取消 or the checked one
        // use text style 1, and the destructive option is drawn in red. A tap hands the option
        // index and the overlay to a task that calls the consumer.
        PopupOverlay overlay = new PopupOverlay(this, true);
        Activity context = activity;
        LinearLayout sheet = UiScale.createColumn(context);
        sheet.setBackground(UiScale.createRoundedBackground(0xfff9f9f9, 16));
        // Clickable, so taps on the sheet itself are taken by the sheet and do not pass to the
        // overlay behind it.
        sheet.setClickable(true);
        if (title != null) {
            TextView titleText = UiScale.createText(context, title, 15, 0xff000000, 1);
            titleText.setGravity(Gravity.CENTER);
            // The title's bottom padding shrinks from 14dp to 6dp when a message follows, keeping
            // the two close together.
            titleText.setPadding(UiScale.dp(18), UiScale.dp(16), UiScale.dp(18), message == null ? UiScale.dp(14) : UiScale.dp(6));
            sheet.addView(titleText, new LinearLayout.LayoutParams(-1, -2));
        }
        if (message != null) {
            TextView messageText = UiScale.createText(context, message, 13, 0x993c3c43, 0);
            messageText.setGravity(Gravity.CENTER);
            messageText.setLineSpacing(UiScale.dp(2), 1);
            messageText.setPadding(UiScale.dp(18), 0, UiScale.dp(18), UiScale.dp(14));
            sheet.addView(messageText, new LinearLayout.LayoutParams(-1, -2));
        }
        ScrollView optionScroll = new ScrollView(context);
        ViewGroup optionList = UiScale.createColumn(context);
        for (int option = 0; option < options.length; option++) {
            optionList.addView(createDivider());
            LinearLayout row = UiScale.createRow(context);
            row.setGravity(Gravity.CENTER);
            row.setMinimumHeight(UiScale.dp(50));
            boolean isCancel = options[option].equals("取消");
            TextView optionText = UiScale.createText(context, options[option], 17,
                option == destructiveIndex ? 0xffff3b30 : 0xff007aff, !isCancel && option != checkedIndex ? 0 : 1);
            optionText.setMaxLines(2);
            optionText.setEllipsize(TruncateAt.END);
            row.addView(optionText);
            if (option == checkedIndex) {
                row.addView(UiScale.createIconView(18, 0xE5CA, 0xff007aff, context), UiScale.createMargins(-2, -2, 8, 0, 0, 0));
            }
            UiScale.bindPress(row, new TaskRunnable3(overlay, consumer, option, 2));
            optionList.addView(row, new LinearLayout.LayoutParams(-1, -2));
        }
        optionScroll.addView(optionList);
        sheet.addView(optionScroll, new LinearLayout.LayoutParams(-1, -2));
        // The sheet is at most 340dp wide and leaves 20dp on each side on narrow panels. Example:
        // if dp(340) and dp(40) are 680 and 80 pixels and the panel is 720 wide, the width is
        // min(680, 640) = 640.
        FrameLayout.LayoutParams params = new FrameLayout.LayoutParams(Math.min(UiScale.dp(340), getWidth() - UiScale.dp(40)),
            -2, Gravity.CENTER);
        params.topMargin = params.bottomMargin = UiScale.dp(40);
        overlay.view.addView(sheet, params);
        overlay.show();
    }

    public final boolean isFadersVisible(){
        // Defaults to true, so faders show until the user first toggles them.
        return appState.getPrefs().getBoolean("kcFaders", true);
    }

    /** Rows of the accompaniment mixer: one per style track. */
    public final void addStyleTrackRows(KeyboardPanel dialog, DeviceConfig dev, PianoSetupRunnable redraw) {
        // Each row holds the track name, an on/off switch, its channel, and a stepper for the
        // channel. The switch and the steppers receive the device and the track id rather than the
        // track object; the steppers also get redraw so the dialog can be refilled after a change.
        ViewGroup headerRow = dialog.addGroup();
        Activity context = activity;
        headerRow.addView(UiScale.createText(context, "伴奏调音台（自动伴奏每一轨）", 15, 0xff000000, 1));
        for (PartCount track : dev.defaultTones()) {
            String trackId = track.id;
            ViewGroup row = dialog.addGroup();
            TextView name = UiScale.createText(context, track.name, 17, 0xff000000, 0);
            name.setMaxLines(1);
            name.setEllipsize(TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new SwitchView2(context, track.enabled, new SearchResultConsumer(this, dev, trackId, 0)),
                UiScale.createMargins(UiScale.dp(51), UiScale.dp(31), 0, 0, 14, 0));
            row.addView(UiScale.createText(context, "通道 " + track.channel, 17, 0xff000000, 0),
                UiScale.createMargins(UiScale.dp(UiScale.compactScreen ? 62 : 70), -2, 0, 0, 6, 0));
            row.addView(UiScale.createStepper(context, new PartCountAdjuster(dev, trackId, redraw, 0), new PartCountAdjuster(dev, trackId, redraw, 1)));
        }
    }

    /** Rows for a list of parts: name, on/off switch, channel and channel stepper. */
    public final void addPartRows(KeyboardPanel dialog, ArrayList<PartCount> parts, PianoSetupRunnable redraw) {
        // Unlike the style track rows, each switch and stepper here holds the PartCount itself, so
        // changes go straight to the objects in parts; the steppers also get redraw.
        for (PartCount part : parts) {
            ViewGroup row = dialog.addGroup();
            String partName = part.name;
            Activity context = activity;
            TextView name = UiScale.createText(context, partName, 17, 0xff000000, 0);
            name.setMaxLines(1);
            name.setEllipsize(TruncateAt.END);
            row.addView(name, new LinearLayout.LayoutParams(0, -2, 1));
            row.addView(new SwitchView2(context, part.enabled, new BooleanResultConsumer(this, part, 2)),
                UiScale.createMargins(UiScale.dp(51), UiScale.dp(31), 0, 0, 14, 0));
            row.addView(UiScale.createText(context, "通道 " + part.channel, 17, 0xff000000, 0),
                UiScale.createMargins(UiScale.dp(UiScale.compactScreen ? 62 : 70), -2, 0, 0, 6, 0));
            row.addView(UiScale.createStepper(context, new StepRunnable3(part, redraw, 0), new StepRunnable3(part, redraw, 1)));
        }
    }

}

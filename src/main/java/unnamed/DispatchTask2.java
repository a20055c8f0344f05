/*
 * Packs up to three payload objects and a selector into a Runnable; when run, it casts the
 * payloads to the types that selector expects and performs one step. The steps cover pen and tool
 * picks, piano panel choice sheets, the accompaniment mixer popup, PDF import, opening a found
 * score, metronome subdivision, thumbnail loading and opening an incoming PDF. Some cases create
 * further instances of this class: case 3 builds a case 8 task for each mixer part to show its
 * mute state, and case 13 posts a case 14 task to display a rendered cover.
 */
package unnamed;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import cn.torrolix.yueshou.android.ScoreActivity;

import java.io.File;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

// Runs one of several deferred UI actions; the selector picks which one and how the payloads are read.
public final class DispatchTask2 implements Runnable {
    public final int selector;
    public final Object payload1;
    public final Object payload2;
    public final Object payload3;

    /**
     * Stores the second argument in payload3 and the third in payload2. For example, new
     * DispatchTask2(view, key, label, 8) leaves key in payload3 and label in payload2, which is
     * how case 8 reads them.
     */
    public DispatchTask2(Object payload1, Object payload2, Object payload3, int selector) {
        this.selector = selector;
        this.payload1 = payload1;
        this.payload2 = payload3;
        this.payload3 = payload2;
    }

    /**
     * Fixes selector 12 and does not swap: the values array goes to payload2 and the segmented
     * control to payload3, matching case 12.
     */
    public DispatchTask2(Metronome metronome, int[] subdivisionValues, SegmentedControl2 subdivisionControl) {
        this.selector = 12;
        this.payload1 = metronome;
        this.payload2 = subdivisionValues;
        this.payload3 = subdivisionControl;
    }

    @Override
    public void run() {
        // i is used only as the loop counter over the slot indexes in case 3.
        int i = 0;
        switch (selector) {
            case 0:
                String[] pickerPresetKeys = (String[]) payload1;
                SegmentedControl2 pickerControl = (SegmentedControl2) payload3;
                ConfigImportTask pickerConfirmTask = (ConfigImportTask) payload2;
                // The preset key is indexed by the control's current selection, so that selection
                // must lie within the key array.
                PenPresets.selectTool(pickerPresetKeys[pickerControl.selected]);
                pickerConfirmTask.applyIfCurrent();
                return;
            case 1:
                AnnotationToolbar toolbar = (AnnotationToolbar) payload1;
                String toolKey = (String) payload3;
                PenStyle penStyle = (PenStyle) payload2;
                AnnotationController controller = toolbar.controller;
                // Tapping the tool that is already active toggles its quick panel instead of
                // reselecting it. Otherwise the popup is dismissed, the pen is replaced, the
                // eraser is turned off and the presets are persisted.
                if (PenPresets.currentToolKey().equals(toolKey)) {
                    controller.togglePanel("quick");
                    return;
                }
                controller.dismissPopup();
                PenPresets.currentPen = penStyle.copy();
                PenPresets.eraserOn = false;
                PenPresets.savePresets();
                return;
            case 2:
                PianoPanelView pianoPanelView = (PianoPanelView) payload1;
                DeviceConfig config = (DeviceConfig) payload3;
                String category = (String) payload2;
                // The category is written straight into the config. The panel only redraws later,
                // through the scheduled refresh.
                config.curCategory = category;
                pianoPanelView.controller.scheduleRefresh();
                return;
            case 3:
                PianoPanelView pianoPanelView2 = (PianoPanelView) payload1;
                PopupOverlay popupOverlay = (PopupOverlay) payload3;
                Runnable[] callbacks = (Runnable[]) payload2;
                // The mixer popup is rebuilt from scratch on each run. The overlay is cleared,
                // then a header with title and close button is added, then hints and one card per
                // eligible keyboard.
                popupOverlay.view.removeAllViews();
                Activity activity = pianoPanelView2.activity;
                ViewGroup panel = UiScale.createColumn(activity);
                LinearLayout header = UiScale.createRow(activity);
                header.setBackgroundColor(-218498567);
                header.setPadding(UiScale.dp(16.0f), UiScale.dp(10.0f), UiScale.dp(12.0f), UiScale.dp(10.0f));
                header.addView(UiScale.createIconView(26.0f, 58409, -16777216, activity));
                TextView title = UiScale.createText(activity, "伴奏调音台", 22.0f, -16777216, 2);
                header.addView(title, UiScale.createMargins(-2, -2, 10.0f, 0.0f, 12.0f, 0.0f));
                if (!UiScale.compactScreen) {
                    header.addView(UiScale.createText(activity, "自动伴奏每一轨的音量", 16.0f, -1724105661, 0));
                }
                View headerSpacer = new View(activity);
                headerSpacer.setLayoutParams(new LinearLayout.LayoutParams(0, 1, 1.0f));
                header.addView(headerSpacer);
                View closeButton = UiScale.createIconView(32.0f, 58825, -7434605, activity);
                UiScale.bindPress(closeButton, new DelayedAction2(popupOverlay, 2));
                closeButton.setContentDescription("关闭");
                header.addView(closeButton);
                panel.addView(header, new LinearLayout.LayoutParams(-1, -2));
                PianoPairManager controller2 = pianoPanelView2.controller;
                // With no connected devices a hint is added above the cards, but card building
                // still continues from the saved settings.
                if (controller2.devices.isEmpty()) {
                    TextView hint = UiScale.createText(activity, StringBuilders.join(new StringBuilder("没连上琴：用 USB 线把"), controller2.tabletLabel, "接到琴的 USB TO HOST，或接 USB-MIDI 盒子"), 16.0f, -16777216, 1);
                    hint.setGravity(Gravity.CENTER);
                    hint.setPadding(UiScale.dp(8.0f), UiScale.dp(8.0f), UiScale.dp(8.0f), UiScale.dp(8.0f));
                    hint.setBackgroundColor(1509936128);
                    panel.addView(hint, new LinearLayout.LayoutParams(-1, -2));
                }
                ArrayList<Integer> eligibleSlots = new ArrayList<>();
                PianoConfig settings = controller2.settings;
                int[] indexValues = settings.getIndexes();
                int indexCount = indexValues.length;
                // Only slots that are picked and set to one of the two arranger models, pa or psr,
                // get a mixer card. Cards follow the order of getIndexes.
                while (i < indexCount) {
                    int deviceIndex = indexValues[i];
                    if (controller2.slotFor(deviceIndex).picked) {
                        KeyboardModel deviceModel = controller2.slotFor(deviceIndex).model;
                        if (deviceModel == KeyboardModel.pa || deviceModel == KeyboardModel.psr) {
                            eligibleSlots.add(deviceIndex);
                        }
                    }
                    i++;
                }
                // With no eligible slot, a single hint stretched by height 0 and weight 1 fills
                // the panel in place of cards.
                if (eligibleSlots.isEmpty()) {
                    TextView hint2 = UiScale.createText(activity, "伴奏调音台只给编曲键盘（Korg Pa、雅马哈 PSR-SX）：到琴控「设置」里把机型选成这两种", 17.0f, -1724105661, 0);
                    hint2.setGravity(Gravity.CENTER);
                    hint2.setPadding(UiScale.dp(16.0f), UiScale.dp(16.0f), UiScale.dp(16.0f), UiScale.dp(16.0f));
                    panel.addView(hint2, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                } else {
                    Iterator<Integer> slotIterator = eligibleSlots.iterator();
                    while (slotIterator.hasNext()) {
                        int slotNum = slotIterator.next();
                        // Every card gets the same first callback, handed to the press handler of
                        // its reset-all label.
                        Runnable areaCallback = callbacks[0];
                        Activity activity2 = pianoPanelView2.activity;
                        DeviceConfig cfg = controller2.slotFor(slotNum);
                        ViewGroup card = UiScale.createColumn(activity2);
                        card.setBackground(UiScale.createRoundedBackground(-1, 16.0f));
                        card.setPadding(UiScale.dp(12.0f), UiScale.dp(12.0f), UiScale.dp(12.0f), UiScale.dp(12.0f));
                        ViewGroup top = UiScale.createRow(activity2);
                        // Single mode, or a title that already starts with one of the two
                        // keyboard-side prefixes, uses describeSlot. Otherwise slot 0 gets the
                        // first prefix and any other slot the second, followed by the config
                        // title.
                        String cardTitle = (settings.isSingle || cfg.title.startsWith("上琴") || cfg.title.startsWith("下琴")) ? controller2.describeSlot(slotNum) : (slotNum == 0 ? "上琴 " : "下琴 ") + cfg.title;
                        top.addView(UiScale.createText(activity2, cardTitle, 17.0f, -16777216, 1), new LinearLayout.LayoutParams(0, -2, 1.0f));
                        TextView allTo100 = UiScale.createText(activity2, "全部推到 100", 17.0f, -16745729, 0);
                        UiScale.bindPress(allTo100, new ClearCollectionTask(pianoPanelView2, cfg, slotNum, areaCallback));
                        top.addView(allTo100);
                        card.addView(top, new LinearLayout.LayoutParams(-1, -2));
                        // Only enabled parts from defaultTones get a slider column.
                        ArrayList<PartCount> parts = new ArrayList<>();
                        for (PartCount part : (List<PartCount>) cfg.defaultTones()) {
                            if (part.enabled) {
                                parts.add(part);
                            }
                        }
                        float gap = UiScale.compactScreen ? 4.0f : 10.0f;
                        // The width is worked in unscaled units: the panel's inner width divided
                        // by UiScale.scale, less a fixed 45 and the gaps between sliders, then
                        // split evenly across the parts. With 600 units, eight parts and gap 10,
                        // that gives 600 − 45 − 70 = 485 and 485 / 8 ≈ 60.6, which is kept because
                        // it lies between 58 and 120.
                        float availableWidth = ((pianoPanelView2.getWidth() - pianoPanelView2.getPaddingLeft()) - pianoPanelView2.getPaddingRight()) / UiScale.scale;
                        float oldRatio = (((availableWidth - 20.0f) - 24.0f) - 1.0f) - (Math.max(0, parts.size() - 1) * gap);
                        float minWidth = UiScale.compactScreen ? 34.0f : 58.0f;
                        // Math.max(1, …) avoids dividing by zero when no part is enabled. The
                        // outer max means a very narrow panel still gets sliders minWidth wide.
                        float sliderWidth = Math.max(minWidth, Math.min(120.0f, oldRatio / Math.max(1, parts.size())));
                        LinearLayout slidersRow = UiScale.createRow(activity2);
                        slidersRow.setGravity(Gravity.FILL_VERTICAL | Gravity.CENTER_HORIZONTAL);
                        Iterator<PartCount> partIterator = parts.iterator();
                        while (partIterator.hasNext()) {
                            PartCount part2 = partIterator.next();
                            // The key joins the slot's side key and the part id. Case 8 looks this
                            // key up in stateCache to show whether the part is muted.
                            String key = PianoPairManager.SIDE_KEYS[slotNum] + part2.id;
                            ViewGroup column = UiScale.createColumn(activity2);
                            VolumeSlider slider = new VolumeSlider(activity2, part2.name, "通道" + part2.channel, part2.volume, new PartVolumeConsumer(pianoPanelView2, slotNum, part2, 1));
                            column.addView(slider, new LinearLayout.LayoutParams(UiScale.dp(sliderWidth), 0, 1.0f));
                            // Sliders narrower than 50 units get the smaller label font.
                            TextView cornerLabel = UiScale.createText(activity2, "", sliderWidth < 50.0f ? 12.0f : 15.0f, -16777216, 1);
                            cornerLabel.setMaxLines(1);
                            cornerLabel.setEllipsize(TextUtils.TruncateAt.END);
                            cornerLabel.setGravity(Gravity.CENTER);
                            // The refresh task runs once here so the label shows its mute state at
                            // once. It is also handed to the press handler, which can run it again
                            // later.
                            Runnable refreshLabel = new DispatchTask2(pianoPanelView2, key, cornerLabel, 8);
                            refreshLabel.run();
                            UiScale.bindPress(cornerLabel, new BackgroundTask(pianoPanelView2, key, slider, slotNum, part2, refreshLabel));
                            column.addView(cornerLabel, UiScale.createMargins(UiScale.dp(sliderWidth), UiScale.dp(UiScale.compactScreen ? 44.0f : 40.0f), 0.0f, 6.0f, 0.0f, 0.0f));
                            // Only columns after the first get a left gap, so n columns use n − 1
                            // gaps, matching the width calculation above.
                            slidersRow.addView(column, UiScale.createMargins(-2, -1, slidersRow.getChildCount() > 0 ? gap : 0.0f, 0.0f, 0.0f, 0.0f));
                        }
                        card.addView(slidersRow, UiScale.createMargins(-1, 0, 0.0f, 8.0f, 0.0f, 0.0f));
                        ((LinearLayout.LayoutParams) slidersRow.getLayoutParams()).weight = 1.0f;
                        // The setup hint depends on the model: pa gets its own text and any other
                        // model gets the psr text. Only pa and psr slots reach this point.
                        TextView channelHint = UiScale.createText(activity2, cfg.model == KeyboardModel.pa ? "每一轨在它的通道发音量（CC7）。Pa 上要先到 GLOBAL → MIDI → MIDI In Channels，把 Drum、Percussion、Bass、Acc 1–5 分到这些通道（默认 9–16），通道在琴控「设置」里改。" : "每一轨在它的通道发音量（CC7）。PSR 上要到 MIDI 设置的 Receive 页，把通道 9–16 设成对应的伴奏声部，通道在琴控「设置」里改。", 13.0f, -1724105661, 0);
                        channelHint.setLineSpacing(UiScale.dp(2.0f), 1.0f);
                        card.addView(channelHint, UiScale.createMargins(-1, -2, 0.0f, 8.0f, 0.0f, 0.0f));
                        panel.addView(card, UiScale.createMargins(-1, 0, 10.0f, 10.0f, 10.0f, 10.0f));
                    }
                }
                // Any child added with height 0 gets weight 1, so the cards, or the empty-state
                // hint, share the leftover vertical space. The header keeps its wrapped height.
                for (int childIndex = 0; childIndex < panel.getChildCount(); childIndex++) {
                    LinearLayout.LayoutParams lp = (LinearLayout.LayoutParams) panel.getChildAt(childIndex).getLayoutParams();
                    if (lp.height == 0) {
                        lp.weight = 1.0f;
                    }
                }
                popupOverlay.view.addView(panel, new FrameLayout.LayoutParams(-1, -1));
                return;
            case 4:
                PianoPanelView pianoPanelView3 = (PianoPanelView) payload1;
                int[] selectedIndices = (int[]) payload3;
                KeyboardPanel categoryPanel = (KeyboardPanel) payload2;
                // selectedIndices[1] is passed as the preselected entry of the category sheet.
                pianoPanelView3.showChoiceSheet("分类", PianoPairManager.CATEGORY_NAMES, selectedIndices[1], new IndexConsumer(selectedIndices, categoryPanel, 2));
                return;
            case 5:
                PianoPanelView pianoPanelView4 = (PianoPanelView) payload1;
                Marker marker = (Marker) payload3;
                KeyboardPanel voicePicker = (KeyboardPanel) payload2;
                SearchResultConsumer onClick = new SearchResultConsumer(pianoPanelView4, marker, voicePicker, 1);
                // The one-slot array lets the cancel action reach the dialog, which exists only
                // once its constructor returns. The slot is filled on the next line.
                KeyboardPanel[] panelRef = new KeyboardPanel[1];
                KeyboardPanel dialog = new KeyboardPanel(pianoPanelView4, "PSR 出厂音色表", "取消", new ArrayTaskRunnable(panelRef, 2), null, null);
                panelRef[0] = dialog;
                // filtered is shared by the adapter, the search consumer and the click listener,
                // so the search results and the clicked rows refer to the same list.
                ArrayList filtered = new ArrayList<>();
                Activity activity3 = pianoPanelView4.activity;
                ItemListAdapter adapter = new ItemListAdapter(pianoPanelView4, filtered, activity3);
                SearchResultConsumer onSearch = new SearchResultConsumer(pianoPanelView4, filtered, adapter, 2);
                ViewGroup column2 = UiScale.createColumn(activity3);
                LinearLayout inputRow = UiScale.createRow(activity3);
                inputRow.setBackground(UiScale.createRoundedBackground(527857280, 12.0f));
                inputRow.setPadding(UiScale.dp(10.0f), 0, UiScale.dp(10.0f), 0);
                inputRow.addView(UiScale.createIconView(20.0f, 59574, -1724105661, activity3));
                inputRow.addView(dialog.makeField("搜音色名，如 Grand、Strings", "", onSearch, false, false), UiScale.createMargins(0, UiScale.dp(38.0f), 6.0f, 0.0f, 0.0f, 0.0f));
                ((LinearLayout.LayoutParams) inputRow.getChildAt(1).getLayoutParams()).weight = 1.0f;
                column2.addView(inputRow, UiScale.createMargins(-1, -2, 16.0f, 0.0f, 16.0f, 6.0f));
                ListView listWidget = new ListView(activity3);
                listWidget.setDivider(new ColorDrawable(1245461571));
                listWidget.setDividerHeight(Math.max(1, UiScale.dp(0.5f)));
                listWidget.setAdapter(adapter);
                listWidget.setOnItemClickListener(new ItemClickListener(filtered, dialog, onClick));
                column2.addView(listWidget, new LinearLayout.LayoutParams(-1, 0, 1.0f));
                ((FrameLayout) dialog.container).removeAllViews();
                ((FrameLayout) dialog.container).addView(column2, new FrameLayout.LayoutParams(-1, -1));
                // The search consumer runs once with an empty query before showing, so the list
                // has contents when the sheet opens.
                onSearch.accept("");
                ((PopupOverlay) dialog.window).show();
                return;
            case 6:
                TextView channelLabel = ((TextView[]) payload1)[0];
                Marker channelMarker = (Marker) payload3;
                DeviceConfig zoneConfig = (DeviceConfig) payload2;
                // flags 0 means the zone follows the keyboard's own channel, shown in brackets.
                // Any other value is shown as the channel number itself.
                channelLabel.setText(channelMarker.flags == 0 ? "通道：跟这台琴（" + zoneConfig.channel + "）" : "通道：" + channelMarker.flags);
                return;
            case 7:
                PianoPanelView pianoPanelView5 = (PianoPanelView) payload1;
                DeviceConfig portConfig = (DeviceConfig) payload3;
                Runnable portRefreshCallback = (Runnable) payload2;
                // The array has nine entries: index 0 is automatic and 1 to 8 name the ports, so
                // portConfig.port serves directly as the sheet's selected index.
                String[] portNames = new String[9];
                portNames[0] = "自动";
                int portIdx = 1;
                while (portIdx <= 8) {
                    portNames[portIdx] = "第 " + portIdx + " 个口";
                    portIdx += 1;
                }
                pianoPanelView5.showChoiceSheet("端口", portNames, portConfig.port, new ResultConsumer2(1, portConfig, portRefreshCallback));
                return;
            case 8:
                PianoPanelView pianoPanelView6 = (PianoPanelView) payload1;
                String currentSide = (String) payload3;
                TextView muteLabel = (TextView) payload2;
                // The key being present in stateCache is enough to mark the part as muted, and the
                // stored value is never read. Muted labels get the alternate text, colour and
                // background.
                boolean isMuted = pianoPanelView6.stateCache.containsKey(currentSide);
                muteLabel.setText(isMuted ? "已静音" : "静音");
                muteLabel.setTextColor(isMuted ? -1 : -16777216);
                muteLabel.setBackground(UiScale.createRoundedBackground(isMuted ? -50384 : 527857280, 10.0f));
                return;
            case 9:
                PdfLibrary pdfLibrary = (PdfLibrary) payload1;
                List<Uri> importUris = (List) payload3;
                ImportContext importContext = (ImportContext) payload2;
                Context appContext = pdfLibrary.appContext;
                int importedCount = 0;
                int failedCount = 0;
                String lastImportedName = null;
                // Each URI is read fully and saved in turn. Any exception from opening, reading,
                // saving or closing is swallowed, leaving importedName null so that URI counts as
                // a failure.
                for (Uri importUri : importUris) {
                    String importedName = null;
                    try {
                        InputStream importStream = appContext.getContentResolver().openInputStream(importUri);
                        // streamFailure repeats the try-with-resources pattern: a close error
                        // after a read failure is attached as suppressed. A close error after a
                        // successful save reaches the outer catch, but importedName is already
                        // set, so the URI still counts as imported.
                        Throwable streamFailure = null;
                        try {
                            importedName = pdfLibrary.savePdf(ScoreSession.readStream(importStream), PdfLibrary.queryDisplayName(appContext, importUri));
                        } catch (Throwable th) {
                            streamFailure = th;
                            throw th;
                        } finally {
                            if (importStream != null) {
                                if (streamFailure != null) {
                                    try {
                                        importStream.close();
                                    } catch (Throwable th2) {
                                        streamFailure.addSuppressed(th2);
                                    }
                                } else {
                                    importStream.close();
                                }
                            }
                        }
                    } catch (Throwable th3) {
                    }
                    if (importedName != null) {
                        importedCount++;
                        lastImportedName = importedName;
                    } else {
                        failedCount++;
                    }
                }
                // Only the two totals and the last saved name are passed on. ImportTask is posted
                // to mainHandler, so the outcome is handled on that handler's thread.
                pdfLibrary.mainHandler.post(new ImportTask(pdfLibrary, importContext, importedCount, failedCount, lastImportedName));
                return;
            case 10:
                PageCurlView curlView = (PageCurlView) payload1;
                Bitmap curlBitmap = (Bitmap) payload3;
                Runnable curlCallback = (Runnable) payload2;
                // The bitmap is stored before the optional callback runs, so the callback sees the
                // new page.
                curlView.currentBitmap = curlBitmap;
                if (curlCallback != null) {
                    curlCallback.run();
                    return;
                }
                return;
            case 11:
                ScorePanelView panelView = (ScorePanelView) payload1;
                SongRecord hit = (SongRecord) payload3;
                Context hitContext = (Context) payload2;
                ScoreSession session = panelView.session;
                String openError = "";
                // When no PDF is stored under hit.name, the parent path is resolved. A missing
                // result, or a name that differs, becomes the error text, which stops the open.
                if (!session.hasPdf(hit.name)) {
                    PageInfo hitParent = hit.parent;
                    String parentPath = hitParent != null ? hitParent.path : null;
                    String realName = parentPath != null ? PdfLibrary.instance.resolveThumbPath(parentPath) : null;
                    if (realName == null || !realName.equals(hit.name)) {
                        openError = realName == null ? "本机找不到这份谱。" : "这份谱已移动、删除或换过版本。";
                    }
                }
                if (openError.isEmpty()) {
                    PageInfo songRef = hit.parent;
                    // pageCount is at least 1, so targetPage below never exceeds pageCount − 1.
                    // For example, hit.index 12 with 10 pages opens page 9.
                    int pageCount = Math.max(1, PdfPageRenderer.getPageCount(session.pdfFile(hit.name)));
                    // suppressUpdates stays true while list, song and page change. The finally
                    // block clears it and resets lastState even if a step throws.
                    session.suppressUpdates = true;
                    // Leaving early when the score can't be opened skips the page update and state refresh.
                    open:
                    {
                        try {
                            PlaylistData containingList = hit.title == null ? null : session.findList(hit.title);
                            int entryIndex = containingList == null ? -1 : ScoreSession.indexOfSong(containingList, hit.path);
                            // The hit reopens inside its playlist only when the entry at its path
                            // still carries the same sha. Otherwise it opens as a temporary score
                            // built from the sha and notes.
                            if (entryIndex >= 0 && ((SongEntry) containingList.songs.get(entryIndex)).sha.equals(hit.name)) {
                                // The list is switched only when it differs from the current one,
                                // and always before the song index is selected.
                                if (!containingList.id.equals(session.listId)) {
                                    session.selectList(containingList.id);
                                }
                                session.selectSongIndex(entryIndex);
                            } else {
                                PageInfo openInfo = new PageInfo();
                                openInfo.sha = hit.name;
                                openInfo.title = hit.notes;
                                openError = session.openTemp(openInfo);
                                if (!openError.isEmpty()) {
                                    break open;
                                }
                                // songRef links the temporary score back to its source, so
                                // tempSong keeps the original path.
                                if (songRef != null) {
                                    session.tempHit = songRef;
                                    session.tempSong.path = songRef.path;
                                }
                            }
                            int targetPage = Math.min(hit.index, pageCount - 1);
                            // A temporary score keeps its own page in tempPage. A list song stores
                            // pageIndex and saves the position.
                            if (session.tempSong != null) {
                                session.tempPage = targetPage;
                            } else {
                                session.pageIndex = targetPage;
                                session.savePosition();
                            }
                            session.scrollDirection = 0;
                        } finally {
                            session.suppressUpdates = false;
                            session.lastState = "";
                        }
                        session.onStateChanged();
                    }
                }
                // On success the song panel closes. Otherwise an alert shows the error text that
                // stopped the open.
                if (openError.isEmpty()) {
                    panelView.activity.closeSongPanel();
                    return;
                } else {
                    new AlertDialog.Builder(hitContext).setTitle("暂时打不开").setMessage(openError).setPositiveButton("好", new DialogClickListener2(panelView, 0)).show();
                    return;
                }
            case 12:
                Metronome metronome = (Metronome) payload1;
                int[] subdivisionValues = (int[]) payload2;
                SegmentedControl2 control = (SegmentedControl2) payload3;
                // The subdivision is taken from the values array at the control's selected
                // position, then saved.
                metronome.subdivisions = subdivisionValues[control.selected];
                metronome.saveSettings();
                // A running metronome is stopped and restarted so the new subdivision takes
                // effect. A stopped one simply keeps the saved value.
                if (metronome.running) {
                    metronome.stop();
                    metronome.start(true);
                    return;
                }
                return;
            case 13:
                ScorePanelView panelView3 = (ScorePanelView) payload1;
                String thumbSha = (String) payload3;
                ImageView thumbView = (ImageView) payload2;
                ScoreSession thumbSession = panelView3.session;
                // Only the first page is rendered, with arguments 340 and 470, and only when the
                // PDF is stored. A missing file or a null render leaves the view unchanged.
                Bitmap thumb = thumbSession.hasPdf(thumbSha) ? PdfPageRenderer.renderPage(thumbSession.pdfFile(thumbSha), 0, 340, 470) : null;
                if (thumb != null) {
                    // The bitmap goes through the view's post to a case 14 task, so caching and
                    // setImageBitmap run on the UI thread.
                    panelView3.post(new DispatchTask2(thumbSha, thumb, thumbView, 14));
                    return;
                }
                return;
            case 14:
                // The cover is cached under its sha before it is shown.
                ScorePanelView.coverCache.put((String) payload1, (Bitmap) payload3);
                ((ImageView) payload2).setImageBitmap((Bitmap) payload3);
                return;
            default:
                ScoreActivity activity4 = (ScoreActivity) payload1;
                byte[] incomingBytes = (byte[]) payload3;
                String incomingName = (String) payload2;
                ScoreSession importSession = activity4.player;
                // The incoming bytes are stored under their SHA-256, so the same PDF received
                // twice reuses one file and is written only once.
                String importedSha = ScoreSession.sha256(incomingBytes);
                File importedPdf = importSession.pdfFile(importedSha);
                if (!importedPdf.exists()) {
                    ScoreSession.writeFile(importedPdf, incomingBytes);
                }
                PageInfo temp = new PageInfo();
                temp.sha = importedSha;
                temp.title = incomingName;
                // An empty string from openTemp means the score opened, and only then is it marked
                // incoming and saved. The panel is closed and the song refreshed either way.
                if (importSession.openTemp(temp).isEmpty()) {
                    importSession.incomingId = importedSha;
                    importSession.saveTempScore();
                }
                activity4.closeSongPanel();
                // The save button is VISIBLE (0) only for an incoming score and GONE (8)
                // otherwise.
                activity4.saveButton.setVisibility(activity4.player.isIncoming() ? 0 : 8);
                activity4.refreshSong();
                return;
        }
    }
}

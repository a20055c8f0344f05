/*
 * Builds a grouped settings sheet inside a PopupOverlay: the six-argument constructor lays out a
 * rounded panel with a centred title, optional close and done buttons and a scrolling column, then
 * addTitle starts a white rounded group and the add row methods append rows to it through
 * addGroup. The context constructor instead makes the shared instance from getInstance, reusing
 * the Object fields to hold the MidiDeviceManager and its ProgramSender, which setLevel drives.
 * Because each field is cast to its role, row methods work only on a sheet and setLevel only on
 * the shared instance. A keyboard step between 1 and 12 is kept in the "pujia" preferences.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.text.InputType;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.WindowInsets;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.function.Consumer;

public final class KeyboardPanel {
    public FrameLayout host;             // PianoPanelView, or the NoteKeypadView added by ensureOverlay
    public final Object window;          // PopupOverlay, or the application Context for the shared instance
    public final Object scrollView;      // ScrollView, or a list for the shared instance
    public Object container;             // FrameLayout holding the scroll view
    public final Object content;         // LinearLayout inside the scroll view, or the MidiDeviceManager for the shared instance
    public Object onClose;               // Runnable run after the content is cleared

    public Object currentGroup; // LinearLayout being filled, or the ProgramSender for the shared instance

    public static KeyboardPanel instance;

    /**
     * Creates the shared instance on first use from the application context, so it holds no
     * activity; later calls return the same object whatever context they pass.
     */
    public static KeyboardPanel getInstance(Context c) {
        if (instance == null) instance = new KeyboardPanel(c.getApplicationContext());
        return instance;
    }

    /**
     * Shared-instance constructor; each call adds another DelayedAction2 with tag 6 to the session
     * listeners, so building it twice would register two.
     */
    public KeyboardPanel(Context c){
        scrollView = new ArrayList<>();
        window = c;
        content = MidiDeviceManager.getInstance(c);
        ProgramSender session = ((MidiDeviceManager)content).session;
        currentGroup = session;
        session.listeners.add(new DelayedAction2(this, 6));
    }

    /**
     * Builds a borderless single-line field; right aligns its text to the right, num limits input
     * to digits, and r is wrapped in a TextChangeListener attached to the field. host must be a
     * PianoPanelView.
     */
    public EditText makeField(String hint, String text, Consumer r, boolean right, boolean num) {
        EditText e = new EditText(((PianoPanelView) host).activity);
        e.setBackground(null);
        e.setPadding(0, 0, 0, 0);
        // Size is in raw pixels scaled by UiScale.scale, e.g. scale 2 gives 34 px text.
        e.setTextSize(TypedValue.COMPLEX_UNIT_PX, 17 * UiScale.scale);
        e.setTextColor(0xFF000000);
        e.setHintTextColor(0x4D3C3C43);
        e.setSingleLine(true);
        e.setHint(hint);
        e.setText(text);
        e.setGravity((right ? Gravity.RIGHT : Gravity.LEFT) | Gravity.CENTER_VERTICAL);
        e.setInputType(num ? InputType.TYPE_CLASS_NUMBER
                : (InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_NO_SUGGESTIONS));
        // Keeps the keyboard from opening a full-screen extract editor and shows a Done action
        // key.
        e.setImeOptions(EditorInfo.IME_FLAG_NO_EXTRACT_UI | EditorInfo.IME_ACTION_DONE);
        e.addTextChangedListener(new TextChangeListener(r));
        return e;
    }

    /**
     * The name is used only as the field's hint; the field fills the whole row.
     */
    public void addEditRow(String name, String text, Consumer r) {
        LinearLayout row = addGroup();
        // Width 0 with weight 1 makes the field take all remaining row width; -2 is wrap content
        // height.
        row.addView(makeField(name, text, r, false, false),
                new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * The scroll offset is read before the rows are removed. currentGroup is reset, so addTitle
     * must start a new group before any row is added again.
     */
    public void clearContent(){
        int n=((ScrollView)scrollView).getScrollY();
        ((LinearLayout)content).removeAllViews();
        currentGroup=null;
        // The saved offset goes to a DispatchRunnable2 posted on the scroll view, which runs on a
        // later loop pass, after onClose has returned.
        if((Runnable)onClose!=null)((Runnable)onClose).run();
        ((ScrollView)scrollView).post(new DispatchRunnable2(this,n,2));
    }

    /**
     * Returns left, top, right and bottom system insets in that order, or four zeros when the view
     * has no root window insets.
     */
    public static int[] getSystemInsets(View v) {
        WindowInsets in = v.getRootWindowInsets();
        if (in == null) return new int[4];
        return new int[]{in.getSystemWindowInsetLeft(),
                in.getSystemWindowInsetTop(),
                in.getSystemWindowInsetRight(),
                in.getSystemWindowInsetBottom()};
    }

    /**
     * The whole row, not just the icon, triggers r when pressed.
     */
    public void addIconRow(int ic,String title,int color,Runnable r){
        LinearLayout row=addGroup();
        row.addView(UiScale.createItemRow(((PianoPanelView)host).activity,ic,title,color,17,0),new LinearLayout.LayoutParams(0,-2,1));
        UiScale.bindPress(row,r);
    }

    /**
     * Adds a full-size NoteKeypadView to the given layout, unless the current host is one that is
     * still attached. The parameter shadows the content field.
     */
    public void ensureOverlay(FrameLayout content){
        if((NoteKeypadView)host!=null&&((NoteKeypadView)host).getParent()!=null)return;
        Context c=content.getContext();
        UiScale.initScale(c);
        host=new NoteKeypadView(this,c);
        content.addView((View)host,new FrameLayout.LayoutParams(-1,-1));
    }

    /**
     * Optionally adds a grey bold caption above the new group; later rows go into the group
     * created here.
     */
    public void addTitle(String te) {
        Activity c = ((PianoPanelView) host).activity;
        if (te != null) {
            TextView l = UiScale.createText(c, te, 15, 0x993C3C43, Typeface.BOLD);
            ((LinearLayout) content).addView(l, UiScale.createMargins(-1, -2, 16, 18, 16, 8));
        }
        // Without a caption the group gets an 18 dp top margin instead, e.g. addTitle(null) uses
        // margins (0, 18, 0, 0), so stacked groups stay apart.
        currentGroup = UiScale.createColumn(c);
        ((LinearLayout) currentGroup).setBackground(UiScale.createRoundedBackground(-1, 14));
        ((LinearLayout) content).addView((LinearLayout) currentGroup, UiScale.createMargins(-1, -2, 0, te == null ? 18 : 0, 0, 0));
    }

    /**
     * Appends a padded row at least 48 dp tall to the current group and returns it; every row
     * after the first is preceded by a divider indented 16 dp to line up with the row padding.
     */
    public LinearLayout addGroup() {
        if (((LinearLayout) currentGroup).getChildCount() > 0) {
            View d = ((PianoPanelView) host).createDivider();
            ((LinearLayout) currentGroup).addView(d);
            ((LinearLayout.LayoutParams) d.getLayoutParams()).leftMargin = UiScale.dp(16);
        }
        LinearLayout layout = UiScale.createRow(((PianoPanelView) host).activity);
        layout.setMinimumHeight(UiScale.dp(48));
        layout.setPadding(UiScale.dp(16), UiScale.dp(6), UiScale.dp(16), UiScale.dp(6));
        ((LinearLayout) currentGroup).addView(layout, new LinearLayout.LayoutParams(-1, -2));
        return layout;
    }

    /**
     * The label sits left and the right-aligned field after it; child 1 is the field because the
     * label is added first, and its weight of 1 lets it take the rest of the width.
     */
    public void addInputRow(
            String n, String hint, String text, ValueConsumer r){
        LinearLayout r2 = addGroup();
        r2.addView(UiScale.createText(((PianoPanelView) host).activity, n, 17, 0xFF000000, 0));
        r2.addView(makeField(hint,text,r,true,false),UiScale.createMargins(0,-2,12,0,0,0));
        ((LinearLayout.LayoutParams)r2.getChildAt(1).getLayoutParams()).weight=1;
    }

    /**
     * Adds a label with weight 1, pushing any later control in the row to the right edge.
     */
    public TextView createLabel(LinearLayout row, String s) {
        TextView v = UiScale.createText(((PianoPanelView) host).activity, s, 17, 0xFF000000, 0);
        row.addView(v, new LinearLayout.LayoutParams(0, -2, 1));
        return v;
    }

    /**
     * Clamps before storing, e.g. 0 is saved as 1 and 15 as 12.
     */
    public static void saveKeyboardStep(Activity c, int v) {
        c.getSharedPreferences("pujia", Activity.MODE_PRIVATE).edit().putInt("kbStep",
                Math.max(1, Math.min(12, v))).apply();
    }

    public static int loadKeyboardStep(Context c) {
        // Clamped again on read with a default of 1, so a stored value outside 1 to 12 is
        // corrected.
        return Math.max(1, Math.min(12, c.getSharedPreferences("pujia", Activity.MODE_PRIVATE).getInt("kbStep", 1)));
    }

    /**
     * Sheet constructor: builds the whole panel and adds it to a new PopupOverlay over host;
     * closeText or doneText set to null leaves that button out.
     */
    public KeyboardPanel(PianoPanelView host, String title, String closeText, Runnable close, String doneText, Runnable done) {
        this.host = host;
        this.window = new PopupOverlay(host, false);
        Activity activity = host.activity;

        LinearLayout content = UiScale.createColumn(activity);
        // Corner radius is 16 on compact screens and 22 otherwise; clipping to the outline keeps
        // children inside the rounded corners.
        content.setBackground(UiScale.createRoundedBackground(0xFFF2F2F7, UiScale.compactScreen ? 16 : 22));
        content.setClipToOutline(true);
        content.setClickable(true);

        FrameLayout header = new FrameLayout(activity);
        TextView tv = UiScale.createText(activity, title, 17, 0xFF000000, Typeface.BOLD);
        tv.setMaxLines(1);
        tv.setEllipsize(TextUtils.TruncateAt.END);
        tv.setGravity(Gravity.CENTER);
        header.addView(tv, new FrameLayout.LayoutParams(-1, -2, Gravity.CENTER));
        // 标题居中：给标题左右留出刚好放下按钮的边距，避免按钮把标题挤偏。
        ((FrameLayout.LayoutParams) tv.getLayoutParams()).leftMargin =
                ((FrameLayout.LayoutParams) tv.getLayoutParams()).rightMargin = UiScale.dp(80);

        // Close sits at the left edge and done at the right, each 38 dp tall with 12 dp margins,
        // inside the 80 dp the title leaves free.
        if (closeText != null) {
            TextView c = createButton(closeText, false, close);
            FrameLayout.LayoutParams cp = new FrameLayout.LayoutParams(-2, UiScale.dp(38), Gravity.LEFT | Gravity.CENTER_VERTICAL);
            cp.leftMargin = cp.rightMargin = UiScale.dp(12);
            header.addView(c, cp);
        }
        if (doneText != null) {
            TextView d = createButton(doneText, true, done);
            FrameLayout.LayoutParams dp = new FrameLayout.LayoutParams(-2, UiScale.dp(38), Gravity.RIGHT | Gravity.CENTER_VERTICAL);
            dp.leftMargin = dp.rightMargin = UiScale.dp(12);
            header.addView(d, dp);
        }

        // The header keeps a fixed 56 dp height; the scroll area below takes the rest.
        int headerH = UiScale.dp(56);
        content.addView(header, new LinearLayout.LayoutParams(-1, headerH));

        // Nesting is container, then scroll view, then the padded column that all rows and groups
        // are added to.
        container = new FrameLayout(activity);
        scrollView = new ScrollView(activity);
        this.content = UiScale.createColumn(activity);
        ((View)this.content).setPadding(UiScale.dp(16), UiScale.dp(4), UiScale.dp(16), UiScale.dp(24));
        ((ScrollView)scrollView).addView((View)this.content);
        ((FrameLayout)container).addView((View)scrollView, new FrameLayout.LayoutParams(-1, -1));
        // Height 0 with weight 1 gives the scroll area all height left under the header.
        content.addView((FrameLayout)container, new LinearLayout.LayoutParams(-1, 0, 1));

        FrameLayout.LayoutParams lp;
        // On a compact portrait screen the panel fills the overlay below a 28 dp top gap.
        // Otherwise it is centred, at most 520 or 600 dp wide and 24 dp narrower than host, with 8
        // dp vertical margins on compact screens or the larger of 24 dp and 7% of host height,
        // e.g. 1000 px high at density 2 gives max(48, 70) = 70 px. Sizes come from host's current
        // laid-out width and height.
        if (UiScale.compactScreen && host.getWidth() < host.getHeight()) {
            lp = new FrameLayout.LayoutParams(-1, -1);
            lp.topMargin = UiScale.dp(28);
        } else {
            lp = new FrameLayout.LayoutParams(Math.min(UiScale.dp(UiScale.compactScreen ? 520 : 600), host.getWidth() - UiScale.dp(24)), -1, Gravity.CENTER_HORIZONTAL);
            lp.topMargin = lp.bottomMargin = UiScale.compactScreen ? UiScale.dp(8) : Math.max(UiScale.dp(24), (int)(host.getHeight() * 0.07f));
        }
        ((PopupOverlay)window).view.addView(content, lp);
    }

    public void hide(){
        ((PopupOverlay)window).dismiss();
    }

    /**
     * Shared instance only: rescans devices, clamps the level to -12..12 (15 becomes 12), sends
     * bank messages with it to every port, stores it as transpose, then runs every session
     * listener.
     */
    public void setLevel(int lv){
        MidiDeviceManager sm=(MidiDeviceManager)content;
        sm.scanDevices();
        ProgramSender ia=(ProgramSender)currentGroup;
        int i=Math.max(-12,Math.min(12,lv));
        for(LevelItem p:(ArrayList<LevelItem>)ia.ports)ia.sendBankMessages(i,p);
        ia.transpose=i;
        ProgramSender.runAll(ia.listeners);
    }

    /**
     * Primary buttons use blue bold text, others black regular; the whole pill-shaped view is
     * pressable.
     */
    public TextView createButton(String t, boolean primary, Runnable r) {
        TextView b = UiScale.createText(((PianoPanelView) host).activity, t, 17, primary ? 0xFF007AFF : 0xFF000000, primary ? Typeface.BOLD : 0);
        b.setGravity(Gravity.CENTER);
        b.setBackground(UiScale.createRoundedBackground(0xFFFFFFFF, 19));
        b.setPadding(UiScale.dp(16), 0, UiScale.dp(16), 0);
        UiScale.bindPress(b, r);
        return b;
    }

    /**
     * Returns the label so the caller can update the shown value as the stepper's left and right
     * actions run.
     */
    public TextView addActionRow(String name, Runnable left, Runnable right){
        LinearLayout row=addGroup();
        TextView value=createLabel(row,name);
        row.addView(UiScale.createStepper(((PianoPanelView)host).activity,left,right));
        return value;
    }

    /**
     * ia is the switch's starting state and r receives its changes.
     */
    public void addCustomRow(String n,boolean ia,java.util.function.Consumer<Boolean> r){
        LinearLayout row=addGroup();
        createLabel(row,n);
        row.addView(new SwitchView2(((PianoPanelView)host).activity,ia,r));
    }

    /**
     * Added to the content column itself rather than the current group, so it sits below the group
     * as a footnote and adds no divider.
     */
    public void addNote(String text) {
        TextView note = UiScale.createText(((PianoPanelView) host).activity, text, 13, 0x993C3C43, 0);
        note.setLineSpacing(UiScale.dp(3), 1);
        ((LinearLayout) content).addView(note, UiScale.createMargins(-1, -2, 16, 8, 16, 0));
    }

    /**
     * Unlike addNote, this goes inside the current group as its own row, in the given color.
     */
    public void addHint(int color, String text) {
        LinearLayout row = addGroup();
        TextView note = UiScale.createText(((PianoPanelView) host).activity, text, 13, color, 0);
        note.setLineSpacing(UiScale.dp(3), 1);
        row.addView(note, new LinearLayout.LayoutParams(0, -2, 1));
    }

    /**
     * The value is right-aligned, kept to one ellipsised line and takes the width left between the
     * name and the trailing icon; pressing anywhere on the row runs r.
     */
    public void addValueRow(String n, String value, Runnable r){
        LinearLayout row=addGroup();
        row.addView(UiScale.createText(((PianoPanelView)host).activity,n,17,0xFF000000,0));
        TextView v=UiScale.createText(((PianoPanelView)host).activity,value,17,0x993C3C43,0);
        v.setMaxLines(1);
        v.setEllipsize(TextUtils.TruncateAt.END);
        v.setGravity(Gravity.RIGHT);
        row.addView(v,UiScale.createMargins(0,-2,12,0,0,0));
        ((LinearLayout.LayoutParams)v.getLayoutParams()).weight=1;
        row.addView(UiScale.createIconView(18,0xE5D7,0x993C3C43,((PianoPanelView)host).activity),UiScale.createMargins(-2,-2,2,0,0,0));
        UiScale.bindPress(row,r);
    }

}

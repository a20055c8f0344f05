/*
 * Feeds list rows to one of two panels, fixed by the constructor. Mode 0 shows a caller-supplied
 * list of tone entries for a PianoPanelView and builds views with the given Activity. Mode 1 shows
 * device entries for a ScorePanelView, starting from an empty list and taking its context from
 * that panel. In both modes String items are section headers with view type 0 and other items are
 * data rows with type 1. getView refills a recycled view of the matching class instead of building
 * a new one. Mode 0 rows are selectable items, while mode 1 disables every position and handles
 * taps through listeners set on parts of each row.
 */
package unnamed;

import android.app.Activity;
import android.content.Context;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

public final class ItemListAdapter extends BaseAdapter {
    public final int mode;
    public final FrameLayout host;
    public final List items;
    /**
     * Mode 0 casts this to Context to create views; mode 1 stores a HashMap here and gets its
     * context from the host view instead.
     */
    public final Object context;

    public ItemListAdapter(PianoPanelView panel, ArrayList items, Activity activity) {
        mode = 0;
        host = panel;
        this.items = items;
        context = activity;
    }

    public ItemListAdapter(ScorePanelView panel) {
        mode = 1;
        host = panel;
        items = new ArrayList();
        context = new HashMap();
    }

    @Override
    public final boolean areAllItemsEnabled() {
        switch (mode) {
            case 1:
                return false;
            default:
                return super.areAllItemsEnabled();
        }
    }

    @Override
    public final int getCount() {
        switch (mode) {
            case 0:
                return items.size();
            default:
                return ((ArrayList) items).size();
        }
    }

    @Override
    public final Object getItem(int i) {
        switch (mode) {
            case 0:
                return items.get(i);
            default:
                return ((ArrayList) items).get(i);
        }
    }

    @Override
    public final long getItemId(int i) {
        switch (mode) {
            case 0:
                return i;
            default:
                return i;
        }
    }

    /**
     * Type 0 marks a String header and type 1 a data row, since z ^ true inverts the instanceof
     * result. This pairs with getViewTypeCount returning 2, which lets ListView hand back recycled
     * views only of the same type.
     */
    @Override
    public final int getItemViewType(int i) {
        boolean z;
        switch (mode) {
            case 0:
                if (!(items.get(i) instanceof String)) {
                    z = false;
                } else {
                    z = true;
                }
                return z ^ true ? 1 : 0;
            default:
                if (!(((ArrayList) items).get(i) instanceof String)) {
                    z = false;
                } else {
                    z = true;
                }
                return z ^ true ? 1 : 0;
        }
    }

    @Override
    public final View getView(final int i, final View convertView, final ViewGroup parent) {
        // Newly built views start with this empty text; the real text is set on every call.
        String str = "";
        switch (mode) {
            case 0: {
                Object item = items.get(i);
                boolean z = item instanceof String;
                Object me = context;
                if (z) {
                    TextView header;
                    if (convertView instanceof TextView) {
                        header = (TextView) convertView;
                    } else {
                        header = UiScale.createText((Context) me, str, 15.0f, -1724105661, 1);
                    }
                    header.setPadding(UiScale.dp(32.0f), UiScale.dp(18.0f), UiScale.dp(16.0f), UiScale.dp(8.0f));
                    header.setText((String) item);
                    return header;
                } else {
                    LinearLayout row = null;
                    if (convertView instanceof LinearLayout) {
                        row = (LinearLayout) convertView;
                    }
                    // A new row gets exactly two children, name then detail, and the setText calls
                    // below find them by index 0 and 1.
                    if (row == null) {
                        row = UiScale.createRow((Context) me);
                        row.setPadding(UiScale.dp(32.0f), 0, UiScale.dp(32.0f), 0);
                        row.setMinimumHeight(UiScale.dp(46.0f));
                        row.setBackgroundColor(-1);
                        TextView nameView = UiScale.createText((Context) me, str, 17.0f, -16777216, 0);
                        nameView.setMaxLines(1);
                        nameView.setEllipsize(TextUtils.TruncateAt.END);
                        // Zero width with weight 1 gives the name all spare width and leaves the
                        // detail text at its wrapped size on the right.
                        row.addView(nameView, new LinearLayout.LayoutParams(0, -2, 1.0f));
                        row.addView(UiScale.createText((Context) me, str, 12.0f, -1724105661, 0));
                    }
                    // The program is shown plus one, so a stored program of 0 is displayed as 1.
                    ToneEntry toneEntry = (ToneEntry) item;
                    ((TextView) row.getChildAt(0)).setText(toneEntry.name);
                    ((TextView) row.getChildAt(1)).setText("MSB " + toneEntry.msb + " · LSB " + toneEntry.lsb + " · 音色 " + (toneEntry.program + 1));
                    return row;
                }
            }
            default: {
                Context viewContext = ((ScorePanelView) host).getContext();
                Object item = ((ArrayList) items).get(i);
                if (item instanceof String) {
                    TextView header = convertView instanceof TextView ? (TextView) convertView : null;
                    if (header == null) {
                        header = UiStyle.createTextView(viewContext, str, 17.0f, -16745729, 1);
                        header.setPadding(UiStyle.dp(16.0f), UiStyle.dp(8.0f), UiStyle.dp(16.0f), UiStyle.dp(4.0f));
                        header.setBackgroundColor(-526342);
                    }
                    header.setText((String) item);
                    return header;
                }
                DeviceEntry deviceEntry = (DeviceEntry) item;
                LinearLayout row = convertView instanceof LinearLayout ? (LinearLayout) convertView : null;
                // A new row holds a two-line text column at index 0 and an icon frame at index 1;
                // the binding below depends on those positions.
                if (row == null) {
                    row = new LinearLayout(viewContext);
                    row.setGravity(Gravity.CENTER_VERTICAL);
                    row.setPadding(UiStyle.dp(16.0f), UiStyle.dp(6.0f), UiStyle.dp(4.0f), UiStyle.dp(6.0f));
                    row.setMinimumHeight(UiStyle.dp(50.0f));
                    LinearLayout textColumn = new LinearLayout(viewContext);
                    textColumn.setOrientation(LinearLayout.VERTICAL);
                    TextView createTextView = UiStyle.createTextView(viewContext, str, 20.0f, -16777216, 0);
                    createTextView.setMaxLines(2);
                    createTextView.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(createTextView);
                    TextView subtitleView = UiStyle.createTextView(viewContext, str, 12.0f, -1724105661, 0);
                    subtitleView.setMaxLines(1);
                    subtitleView.setEllipsize(TextUtils.TruncateAt.END);
                    textColumn.addView(subtitleView);
                    UiStyle.setPressFeedback(textColumn);
                    row.addView(textColumn, new LinearLayout.LayoutParams(0, -2, 1.0f));
                    ImageView createIcon = UiStyle.createIcon(viewContext, "add_circle_outline", -16745729, 30.0f);
                    FrameLayout frameLayout = new FrameLayout(viewContext);
                    // Gravity 17 is Gravity.CENTER, which centers the 30dp icon in the 54 by 44dp
                    // frame added next.
                    frameLayout.addView(createIcon, new FrameLayout.LayoutParams(UiStyle.dp(30.0f), UiStyle.dp(30.0f), 17));
                    UiStyle.setPressFeedback(frameLayout);
                    row.addView(frameLayout, new LinearLayout.LayoutParams(UiStyle.dp(54.0f), UiStyle.dp(44.0f)));
                }
                LinearLayout textColumn = (LinearLayout) row.getChildAt(0);
                ((TextView) textColumn.getChildAt(0)).setText(deviceEntry.info.title);
                TextView textView = (TextView) textColumn.getChildAt(1);
                String name = deviceEntry.info.subtitle;
                // A null subtitle is set as empty text so that a recycled row drops its old
                // subtitle.
                if (name == null) {
                    name = str;
                }
                textView.setText(name);
                // 8 is View.GONE and 0 is View.VISIBLE, so a missing subtitle removes the second
                // line instead of leaving a blank gap.
                textView.setVisibility(deviceEntry.info.subtitle == null ? 8 : 0);
                // Listeners are set on every bind because a recycled row still carries listeners
                // bound to its previous entry.
                textColumn.setOnClickListener(new ItemClickListener2(this, deviceEntry, 0));
                textColumn.setOnLongClickListener(new ItemLongClickListener(this, deviceEntry, 1));
                row.getChildAt(1).setOnClickListener(new ItemClickListener2(this, deviceEntry, 1));
                return row;
            }
        }
    }

    @Override
    public final int getViewTypeCount() {
        switch (mode) {
            case 0:
                return 2;
            default:
                return 2;
        }
    }

    /**
     * Mode 0 enables only data rows, so headers cannot be selected; mode 1 returns false
     * everywhere and leaves taps to the listeners set in getView.
     */
    @Override
    public final boolean isEnabled(int i) {
        switch (mode) {
            case 0:
                return getItemViewType(i) == 1;
            default:
                return false;
        }
    }
}

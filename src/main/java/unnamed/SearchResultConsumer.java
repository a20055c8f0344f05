/*
 * A Consumer whose accept works in one of three ways chosen by the constructor's mode, with target
 * and extra holding mode-specific objects cast on each call. Mode 0 sets a Boolean flag on
 * DeviceConfig style tracks, mode 1 copies a chosen ToneEntry into a Marker, and any other mode
 * rebuilds a grouped, filtered voice list for a BaseAdapter. All three go through the owner's
 * controller.
 */
package unnamed;

import android.widget.BaseAdapter;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.function.Consumer;

public final class SearchResultConsumer
        implements Consumer {
    public final int mode;
    public final Object extra;
    public final PianoPanelView owner;
    public final Object target;

    /**
     * Arguments arrive as (owner, target, extra, mode); a wrong type for the mode only surfaces as
     * a ClassCastException inside accept.
     */
    public SearchResultConsumer(PianoPanelView pianoPanelView, Object object, Object object2, int n) {
        this.mode = n;
        this.owner = pianoPanelView;
        this.target = object;
        this.extra = object2;
    }

    @Override
    public final void accept(Object object) {
        int mode = this.mode;
        PianoPanelView pianoPanelView = this.owner;
        Object extra = this.extra;
        Object target = this.target;
        switch (mode) {
            case 0: {
                DeviceConfig config = (DeviceConfig)target;
                String trackName = (String)extra;
                Boolean enabled = (Boolean)object;
                // styleTracks is reassigned from defaultTones() on every call, and the flag is
                // then set on each track with the given id; there is no break after the first
                // match.
                for (PartCount styleTrack : config.styleTracks = config.defaultTones()) {
                    if (!styleTrack.id.equals(trackName)) continue;
                    styleTrack.enabled = enabled;
                }
                pianoPanelView.controller.scheduleDelayedRefresh();
                return;
            }
            case 1: {
                Marker marker = (Marker)target;
                KeyboardPanel panel = (KeyboardPanel)extra;
                ToneEntry tone = (ToneEntry)object;
                ArrayList<ToneEntry> loadVoices = (ArrayList<ToneEntry>) pianoPanelView.controller.loadVoices();
                boolean found = false;
                for (ToneEntry toneInfo : loadVoices) {
                    if (!toneInfo.name.equals(marker.title)) continue;
                    found = true;
                    break;
                }
                marker.startBar = tone.msb;
                marker.endBar = tone.lsb;
                marker.lineNo = tone.program;
                // The title is replaced when blank or when it equals an existing voice name; a
                // title matching no voice is kept.
                if (marker.title.trim().isEmpty() || found) {
                    marker.title = tone.name;
                }
                if (marker.tagA.isEmpty()) {
                    // Only the text before the first " · " of the formatted category is used;
                    // without that separator, split returns the whole string.
                    marker.tagA = PianoPairManager.formatDisplayName(tone.category).split(" · ")[0];
                }
                panel.clearContent();
                return;
            }
            default: {
                List list = (List)target;
                BaseAdapter baseAdapter = (BaseAdapter)extra;
                String key = (String)object;
                String query = key.trim().toLowerCase();
                // The list is refilled as one flat sequence mixing group-name Strings and, after
                // each, that group's ToneEntry items.
                list.clear();
                ArrayList<String> arrayList = new ArrayList<String>();
                HashMap<String, ArrayList<ToneEntry>> hashMap = new HashMap<String, ArrayList<ToneEntry>>();
                PianoPairManager mgr = pianoPanelView.controller;
                for (ToneEntry tone : (ArrayList<ToneEntry>) mgr.loadVoices()) {
                    String displayName = PianoPairManager.formatDisplayName(tone.category);
                    // An empty query keeps every voice; otherwise a voice stays if its lowercased
                    // name or group name contains the query, so "pia" matches a voice named "Grand
                    // Piano".
                    if (!query.isEmpty() && !tone.name.toLowerCase().contains(query) && !displayName.toLowerCase().contains(query)) continue;
                    // arrayList records groups in first-seen order, which the HashMap alone would
                    // not keep.
                    if (!hashMap.containsKey(displayName)) {
                        arrayList.add(displayName);
                        hashMap.put(displayName, new ArrayList<ToneEntry>());
                    }
                    ((List)hashMap.get(displayName)).add(tone);
                }
                for (String group : arrayList) {
                    list.add(group);
                    list.addAll((Collection)hashMap.get(group));
                }
                // The placeholder row is added only when no voices are loaded at all, not when the
                // filter just matches nothing.
                if (((ArrayList) mgr.loadVoices()).isEmpty()) {
                    list.add("音色表没装上");
                }
                baseAdapter.notifyDataSetChanged();
                break;
            }
        }
    }
}

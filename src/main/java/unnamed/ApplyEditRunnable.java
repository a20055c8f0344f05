/*
 * Commits a new or edited marker into a device's tone list. It first runs the completion callback
 * and gives a blank title a default. It then clears the controller session and either replaces the
 * entry found for the edited marker's key or appends the marker. Finally it hides the panel in
 * slot 0 of the holder array and schedules a refresh.
 */
package unnamed;

public final class ApplyEditRunnable implements Runnable {
    public final PianoPanelView target;
    public final Runnable onDone;
    public final Marker adding;
    public final Marker editing;
    public final DeviceConfig dev;
    public final KeyboardPanel[] offset;

    public ApplyEditRunnable(PianoPanelView outer, PreviewLoadTask done, Marker added,
                      Marker prev, DeviceConfig device, KeyboardPanel[] prevOffset) {
        target = outer;
        onDone = done;
        adding = added;
        editing = prev;
        dev = device;
        offset = prevOffset;
    }

    @Override
    public void run() {
        PianoPanelView self = target;
        onDone.run();
        Marker f = adding;
        if (f.title.trim().isEmpty()) f.title = "未命名";
        PianoPairManager ctl = self.controller;
        ctl.clearSession();
        Marker old = editing;
        DeviceConfig d = dev;
        // When editing is null, or the tone found for its key is not in the list, indexOf gives -1
        // and the marker is appended instead of replacing an entry.
        int idx = old == null ? -1 : d.tones.indexOf(d.findTone(old.key));
        if (idx >= 0) d.tones.set(idx, f);
        else d.tones.add(f);
        // Slot 0 is read only here, at run time, so it must be filled before this runnable runs.
        offset[0].hide();
        ctl.scheduleRefresh();
    }
}

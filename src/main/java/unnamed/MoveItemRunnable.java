/*
 * Moves a marker one place up (direction 0) or down (any other value) in the device config's tone
 * list, then schedules a refresh and clears the keyboard panel's content.
 */
package unnamed;

import java.util.Collections;

public final class MoveItemRunnable implements Runnable {
    public final int direction;
    public final PianoPanelView activity;
    public final Marker item;
    public final KeyboardPanel adapter;
    public final DeviceConfig document;

    @Override
    public void run() {
        if (direction == 0) {
            // 上移一位
            int index = document.tones.indexOf(item);
            // Index 0 is already first and -1 means the marker is absent, and both leave the list
            // and view untouched.
            if (index > 0) {
                Collections.swap(document.tones, index, index - 1);
                activity.controller.scheduleRefresh();
                adapter.clearContent();
            }
        } else {
            // 下移一位
            int index = document.tones.indexOf(item);
            // The last element has nowhere to go, so with size 4 only indices 0 to 2 move.
            if (index >= 0 && index < document.tones.size() - 1) {
                Collections.swap(document.tones, index, index + 1);
                activity.controller.scheduleRefresh();
                adapter.clearContent();
            }
        }
    }

    public MoveItemRunnable(PianoPanelView pianoViewController, DeviceConfig document, Marker point, KeyboardPanel btnsAdapter, int action) {
        this.direction = action;
        this.activity = pianoViewController;
        this.document = document;
        this.item = point;
        this.adapter = btnsAdapter;
    }
}

/*
 * Reacts to MIDI devices being attached or detached. An added device schedules a TransposeSaveTask
 * with mode 2 on the manager's handler after 400 ms. A removed device is closed through the
 * manager by its id.
 */
package unnamed;

import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiManager;

public final class MidiDeviceCallback extends MidiManager.DeviceCallback {

    public final MidiDeviceManager host;

    public MidiDeviceCallback(MidiDeviceManager manager) {
        host = manager;
    }

    @Override
    public final void onDeviceAdded(MidiDeviceInfo device) {
        host.handler.postDelayed(new TransposeSaveTask(host, 2), 400);
    }

    @Override
    public final void onDeviceRemoved(MidiDeviceInfo device) {
        host.closeDevice(device.getId());
    }

}

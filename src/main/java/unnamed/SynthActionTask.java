/*
 * Runs one piano-pair action picked by a fixed code. Code 0 clears the message and notifies
 * listeners, 1 saves settings, 2 turns the collected tone replies into marker fields, 3 reloads
 * devices, and 4 or any other code clears the session.
 */
package unnamed;

import java.util.ArrayList;
import java.util.Collections;

public final class SynthActionTask implements Runnable {
    public final int action;
    public final PianoPairManager synth;
    public SynthActionTask(PianoPairManager synth, int action) {
        this.action = action;
        this.synth = synth;
    }
    @Override
    @SuppressWarnings("unchecked")
    public final void run() {
        int action = this.action;
        PianoPairManager synth = this.synth;
        switch (action) {
        case 0:
            synth.message = "";
            synth.messageSticky = false;
            synth.notifyListeners(2);
            return;
        case 1:
            synth.saveSettings();
            return;
        case 2:
            {
                ArrayList tones = new ArrayList(synth.pendingMap.values());
                // Replies are sorted so that the first element supplies the marker's version,
                // device and channel values.
                Collections.sort(tones, new SortComparator3(0));
                // activeTask and pendingSlot are read before clearSession, so the steps below use
                // the values from before the clear.
                ConfigImportTask task = synth.activeTask;
                int channel = synth.pendingSlot;
                synth.clearSession();
                if (!tones.isEmpty() && task != null) {
                    DeviceConfig slot = synth.slotFor(channel);
                    PianoPairManager.randomHex8();
                    Bounds2 first = (Bounds2) tones.get(0);
                    int program = slot.remapProgram(first.left);
                    int version = first.top;
                    int device = first.right;
                    int ch = first.bottom;
                    // A program equal to the slot's own channel, or not positive, is stored as 0.
                    if (program == slot.channel || program <= 0) {
                        program = 0;
                    }
                    String hex;
                    // With several replies, each one whose remapped value falls in 1 to 16 adds
                    // its program bytes to one payload written as hex; a single reply leaves hex
                    // empty.
                    if (tones.size() > 1) {
                        byte[] payload = new byte[0];
                        for (Bounds2 tonePayload : (ArrayList<Bounds2>) tones) {
                            int mapped = slot.remapProgram(tonePayload.left);
                            if (mapped >= 1 && mapped <= 16) {
                                payload = PianoPairManager.concat(payload, PianoPairManager.buildProgramBytes(mapped, tonePayload.top, tonePayload.right, tonePayload.bottom));
                            }
                        }
                        hex = MidiUtil.toHex(payload);
                    } else {
                        hex = "";
                    }
                    Marker marker = (Marker) task.owner;
                    int[] flags = (int[]) task.argument;
                    marker.startBar = version;
                    marker.endBar = device;
                    marker.lineNo = ch;
                    marker.flags = program;
                    marker.note = hex;
                    marker.colorCode = "";
                    // flags[0] becomes 2 when a multi-part payload exists and 0 otherwise.
                    flags[0] = hex.isEmpty() ? 0 : 2;
                    // The title is set only when it is empty, and the single-tone form numbers the
                    // tone from 1.
                    if (marker.title.isEmpty()) {
                        marker.title = hex.isEmpty() ? "音色 " + (ch + 1) : "多声部音色";
                    }
                    ArrayList parsedMarker = new ArrayList();
                    for (Bounds2 tonePayload : (ArrayList<Bounds2>) tones) {
                        // The summary lists each reply's left value and its bottom value plus 1.
                        parsedMarker.add("通道" + tonePayload.left + " 音色 " + (tonePayload.bottom + 1));
                    }
                    synth.showMessage("读到了：" + PianoPairManager.join("；", parsedMarker), false);
                }
                return;
            }
        case 3:
            synth.reloadDevices();
            return;
        case 4:
            synth.clearSession();
            return;
        default:
            synth.clearSession();
            return;
        }
    }
}

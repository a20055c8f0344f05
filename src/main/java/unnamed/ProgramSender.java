/*
 * Holds the MIDI output state for a group of keyboards: connected ports, current transpose,
 * listeners and several pending collections. sendBankMessages builds SysEx messages from one value
 * according to the brand detected in a port's name, queues them as SysexPacket entries and hands
 * each to the DeviceRegistry. findPort looks up a connected port by id, and runAll runs a list of
 * tasks from a copy.
 */
package unnamed;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class ProgramSender {
    public final MidiDeviceManager output;
    public final DeviceRegistry midi;
    public Actionable cache = new ActionItem(7);
    /**
     * Offset compared with each keypad key's tag; 0 is the untransposed state.
     */
    public int transpose = 0;
    public final ArrayList listeners = new ArrayList();
    /**
     * List of LevelItem ports; findPort scans it and the keypad shows its size as the connected
     * count.
     */
    public ArrayList ports = new ArrayList();
    public HashSet pending = new HashSet();
    public final HashMap entries = new HashMap();
    public final ArrayList pendingRuns = new ArrayList();
    public final ArrayList outbox = new ArrayList();

    public ProgramSender(DeviceRegistry midi, MidiDeviceManager output) {
        this.midi = midi;
        this.output = output;
    }

    // Runs a snapshot of the list so tasks may modify it while running.
    public static void runAll(ArrayList tasks) {
        // The copy fixes the run order, so tasks added during the loop wait for the next call.
        for (Runnable r : (ArrayList<Runnable>) new ArrayList(tasks)) {
            r.run();
        }
    }

    public final LevelItem findPort(int mode) {
        // Linear scan returning the first port whose id equals mode, or null when none does.
        for (LevelItem p : (ArrayList<LevelItem>) this.ports) {
            if (p.id == mode) {
                return p;
            }
        }
        return null;
    }

    // Korg and Yamaha get a single message on part 0; other brands get all three
    // message kinds on every part. Returns whether any message was sent.
    public final boolean sendBankMessages(int gm, LevelItem p) {
        String portName = p.name;
        ArrayList packets = new ArrayList();
        boolean sent = false;
        int partCount = p.portCount;

        // A port reporting zero or fewer parts gets no packets, so the method returns false.
        if (partCount > 0) {
            String brand = MidiUtil.detectBrand(portName);
            if (brand.equals("korg")) {
                byte[] bytes = MidiUtil.universalMasterVolume(gm);
                packets.add(new SysexPacket(0, bytes));
            } else if (brand.equals("yamaha")) {
                // Yamaha port names that match MODEL_PATTERN after upper-casing get
                // transposeSysex, and the others get partSysex.
                byte[] bytes = MidiUtil.MODEL_PATTERN.matcher(portName.toUpperCase()).find() ? MidiUtil.transposeSysex(gm) : MidiUtil.partSysex(gm);
                packets.add(new SysexPacket(0, bytes));
            } else {
                // Other brands get three packets per part, so a 2-part port gets 6 sends.
                for (int part = 0; part < partCount; part++) {
                    byte[] volumeBytes = MidiUtil.universalMasterVolume(gm);
                    packets.add(new SysexPacket(part, volumeBytes));
                    byte[] partBytes = MidiUtil.partSysex(gm);
                    packets.add(new SysexPacket(part, partBytes));
                    byte[] transposeBytes = MidiUtil.transposeSysex(gm);
                    packets.add(new SysexPacket(part, transposeBytes));
                }
            }
        }
        for (SysexPacket packet : (ArrayList<SysexPacket>) packets) {
            int part = packet.part;
            byte[] bytes = packet.data;
            // Every packet is tried even after a failed send; a single success makes the method
            // return true.
            if (this.midi.sendBytes(p.id, part, bytes)) {
                sent = true;
            }
        }
        return sent;
    }
}

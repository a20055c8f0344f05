/*
 * Plain data holder for one MIDI device: an int state, the opened device, its name, its input
 * ports and an untyped entry list. It has no behaviour of its own.
 */
package unnamed;

import android.media.midi.MidiDevice;
import android.media.midi.MidiInputPort;

import java.util.ArrayList;

public final class MidiDeviceSlot {
    public int state;
    public MidiDevice device;
    public final ArrayList entries = new ArrayList();
    public String name;
    public MidiInputPort[] ports;
}

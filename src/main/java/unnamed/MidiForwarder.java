/*
 * MIDI receiver that copies each received byte slice, so the data stays valid after onSend
 * returns, and posts it in an EventTask to the host manager's handler.
 */
package unnamed;

import android.media.midi.MidiReceiver;

import java.util.Arrays;

public final class MidiForwarder extends MidiReceiver{
    public final MidiDeviceManager host;
    public final int port;
    public MidiForwarder(MidiDeviceManager host, int port) {
        this.host=host;this.port=port;
    }
    @Override public final void onSend(byte[] msg,int offset,int count,long timestamp){
        byte[] b = Arrays.copyOfRange(msg, offset, offset+count);
        host.handler.post(new EventTask(this, b, 8));
    }
}

/*
 * Robolectric shadows that route Android's MIDI classes to FakePiano objects through the static
 * connected and callbacks lists, which install clears. A port whose piano has left connected fails
 * sends with IOException, and openDevice hands the listener null for an id that is not connected.
 */
package standins;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.media.midi.IMidiDeviceServer;
import android.media.midi.IMidiManager;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.media.midi.MidiReceiver;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;

import java.io.FileDescriptor;
import java.io.IOException;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowServiceManager;
import org.robolectric.util.ReflectionHelpers;
import org.robolectric.util.ReflectionHelpers.ClassParameter;

/**
 * Stand-in for a USB-MIDI keyboard, the device the host here lacks. install() makes the MIDI
 * service present; a plugged-in FakePiano is listed by MidiManager, opens with one input and one
 * output port, records every message the app sends to it and can send messages back.
 */
public final class FakePiano {
    public static final List<FakePiano> connected = new ArrayList<>();
    public static final List<Object[]> callbacks = new ArrayList<>();

    public final int id;
    public final String name;
    /** Each message the app sent: {port, bytes}. */
    public final List<Object[]> received = new ArrayList<>();
    public final List<MidiReceiver> receivers = new ArrayList<>();
    /** Names a Yamaha keyboard holds, by parameter address (high << 8 | low), read with SysEx. */
    public final java.util.HashMap<Integer, String> names = new java.util.HashMap<>();

    public FakePiano(int id, String name) {
        this.id = id;
        this.name = name;
    }

    /** The MIDI feature and service, before the app first asks for them. */
    public static void install(Application app) {
        connected.clear();
        callbacks.clear();
        shadowOf(app.getPackageManager()).setSystemFeature("android.software.midi", true);
        // Every method of this proxy service returns null, unlike the system MIDI service. The app
        // reaches devices only through the shadowed MidiManager methods below.
        IMidiManager service = (IMidiManager) Proxy.newProxyInstance(IMidiManager.class.getClassLoader(),
                new Class<?>[]{IMidiManager.class}, (proxy, method, args) -> null);
        ShadowServiceManager.addBinderService(Context.MIDI_SERVICE, IMidiManager.class, service);
    }

    public static FakePiano plugIn(int id, String name) {
        FakePiano piano = new FakePiano(id, name);
        connected.add(piano);
        for (Object[] cb : callbacks) {
            ((Handler) cb[1]).post(() -> ((MidiManager.DeviceCallback) cb[0]).onDeviceAdded(piano.info()));
        }
        return piano;
    }

    public static FakePiano find(int id) {
        for (FakePiano p : connected) if (p.id == id) return p;
        return null;
    }

    public MidiDeviceInfo info() {
        Bundle properties = new Bundle();
        properties.putString(MidiDeviceInfo.PROPERTY_NAME, name);
        return new MidiDeviceInfo(MidiDeviceInfo.TYPE_USB, id, 1, 1, null, null, properties, false, 0);
    }

    /** Sends bytes from the keyboard to every app receiver on its output port. */
    public void emit(byte[] bytes) throws IOException {
        for (MidiReceiver r : new ArrayList<>(receivers)) r.onSend(bytes, 0, bytes.length, 0);
    }

    /**
     * Answers a Yamaha parameter request F0 43 3n 7F 1C 0D 03 hh ll oo F7 for a name it holds with
     * F0 43 1n 7F 1C 0D 03 hh ll oo, the name's bytes from oo (20 in all, zero-padded), F7.
     */
    public void answer(byte[] m) throws IOException {
        if (m.length != 11 || (m[0] & 255) != 0xF0 || m[1] != 0x43 || (m[2] & 0xF0) != 0x30 || m[6] != 3) return;
        String name = names.get((m[7] << 8) | m[8]);
        if (name == null) return;
        byte[] text = name.getBytes("US-ASCII");
        byte[] reply = new byte[10 + 20 - m[9] + 1];
        System.arraycopy(m, 0, reply, 0, 10);
        reply[2] = (byte) (0x10 | (m[2] & 15));
        for (int k = 0; k < 20 - m[9]; k++) reply[10 + k] = m[9] + k < text.length ? text[m[9] + k] : 0;
        reply[reply.length - 1] = (byte) 0xF7;
        emit(reply);
    }

    /** Everything the app sent, as one byte string in hex. */
    public String sentHex() {
        StringBuilder sb = new StringBuilder();
        for (Object[] m : received) for (byte b : (byte[]) m[1]) sb.append(String.format("%02X ", b));
        return sb.toString().trim();
    }

    @Implements(MidiManager.class)
    public static class ShadowMidiManager {
        @Implementation
        protected void registerDeviceCallback(MidiManager.DeviceCallback callback, Handler handler) {
            callbacks.add(new Object[]{callback, handler});
        }

        @Implementation
        protected MidiDeviceInfo[] getDevices() {
            MidiDeviceInfo[] infos = new MidiDeviceInfo[connected.size()];
            for (int i = 0; i < infos.length; i++) infos[i] = connected.get(i).info();
            return infos;
        }

        @Implementation
        protected void openDevice(MidiDeviceInfo info, MidiManager.OnDeviceOpenedListener listener, Handler handler) {
            MidiDevice device = find(info.getId()) == null ? null : ReflectionHelpers.callConstructor(MidiDevice.class,
                    ClassParameter.from(MidiDeviceInfo.class, info), ClassParameter.from(IMidiDeviceServer.class, null),
                    ClassParameter.from(IMidiManager.class, null), ClassParameter.from(IBinder.class, null),
                    ClassParameter.from(IBinder.class, null));
            handler.post(() -> listener.onDeviceOpened(device));
        }
    }

    @Implements(MidiDevice.class)
    public static class ShadowMidiDevice {
        public MidiDeviceInfo info;

        @Implementation
        protected void __constructor__(MidiDeviceInfo info, IMidiDeviceServer server, IMidiManager manager, IBinder client, IBinder token) {
            this.info = info;
        }

        @Implementation
        protected MidiDeviceInfo getInfo() {
            return info;
        }

        @Implementation
        protected MidiInputPort openInputPort(int portNumber) {
            MidiInputPort port = ReflectionHelpers.callConstructor(MidiInputPort.class,
                    ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, portNumber));
            // With no size limit, MidiReceiver.send passes a message of any length to onSend in a
            // single call. On Android an input port caps each packet, so longer messages arrive in
            // pieces.
            if (port.getMaxMessageSize() == 0) ReflectionHelpers.setField(MidiReceiver.class, port, "mMaxMessageSize", Integer.MAX_VALUE);
            ShadowMidiInputPort shadow = Shadow.extract(port);
            shadow.piano = find(info.getId());
            shadow.port = portNumber;
            return port;
        }

        @Implementation
        protected MidiOutputPort openOutputPort(int portNumber) {
            MidiOutputPort port = ReflectionHelpers.callConstructor(MidiOutputPort.class,
                    ClassParameter.from(FileDescriptor.class, null), ClassParameter.from(int.class, portNumber));
            ShadowMidiOutputPort shadow = Shadow.extract(port);
            shadow.piano = find(info.getId());
            return port;
        }

        /**
         * Closing does nothing here, unlike Android, where it closes the device connection. The
         * piano stays in connected and its ports keep working.
         */
        @Implementation
        protected void close() {
        }
    }

    @Implements(MidiInputPort.class)
    public static class ShadowMidiInputPort {
        public FakePiano piano;
        public int port;

        @Implementation
        protected void __constructor__(FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onSend(byte[] msg, int offset, int count, long timestamp) throws IOException {
            // Only unplugging makes a send fail here. Closing the port has no effect, whereas
            // Android's input port throws IOException once it is closed.
            if (piano == null || !connected.contains(piano)) throw new IOException("unplugged");
            byte[] message = Arrays.copyOfRange(msg, offset, offset + count);
            piano.received.add(new Object[]{port, message});
            piano.answer(message);
        }

        @Implementation
        protected void close() {
        }
    }

    @Implements(MidiOutputPort.class)
    public static class ShadowMidiOutputPort {
        public FakePiano piano;

        @Implementation
        protected void __constructor__(FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void __constructor__(IMidiDeviceServer server, IBinder token, FileDescriptor fd, int portNumber) {
        }

        @Implementation
        protected void onConnect(MidiReceiver receiver) {
            piano.receivers.add(receiver);
        }

        @Implementation
        protected void onDisconnect(MidiReceiver receiver) {
            piano.receivers.remove(receiver);
        }

        @Implementation
        protected void close() {
        }
    }
}

/*
 * Keeps one app-wide link to USB MIDI devices and routes outgoing bytes to their input ports.
 * getInstance creates it once, registers a device callback, scans and schedules a reconnect task.
 * scanDevices opens newly seen devices asynchronously and closes devices that have gone, while
 * closeDevice and updateDeviceList keep openDevices and the ProgramSender session's port list in
 * step and fire its listeners on change. sendBytes finds a device by id and, when a send fails,
 * queues the bytes and posts a reconnect. Device callbacks, opens and delayed tasks all go through
 * one main-looper handler.
 */
package unnamed;

import android.content.Context;
import android.content.SharedPreferences;
import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiOutputPort;
import android.os.Handler;
import android.os.Looper;
import android.os.SystemClock;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;

public final class MidiDeviceManager implements DeviceRegistry {
    /**
     * Lazily created singleton; see getInstance.
     */
    public static MidiDeviceManager instance;
    public final Context context;
    public final Handler handler = new Handler(Looper.getMainLooper());
    public MidiManager midi;
    public PianoPairManager synth;
    /**
     * Shared session holding the port list, transpose and listeners that updateDeviceList keeps
     * current.
     */
    public final ProgramSender session = new ProgramSender(this, this);
    /**
     * MidiDeviceSlot entries: state holds the device id, ports holds the input ports used for
     * sending, and entries holds the output ports.
     */
    public final ArrayList openDevices = new ArrayList();
    /**
     * Device ids whose asynchronous open has been requested, so a rescan does not open them a
     * second time.
     */
    public final HashSet pendingDevices = new HashSet();
    /**
     * For each slot name, a queue of [portIndex, bytes, uptime] arrays for sends that failed.
     */
    public final HashMap pendingSends = new HashMap();
    public boolean started;
    public final DelayedTask reconnectTask = new DelayedTask(this, 0);

    public MidiDeviceManager(Context context) {
        this.context = context;
        // The transpose value persists in the "kbTranspose" preference, with 0 as the default.
        session.transpose = getPrefs().getInt("kbTranspose", 0);
        session.cache = new StateAdapter(this);
        session.listeners.add(new TransposeSaveTask(this, 0));
    }

    public static MidiDeviceManager getInstance(Context context) {
        if (instance == null) {
            // Keeps the application context, so the singleton does not hold on to the caller's
            // context.
            MidiDeviceManager candidate = new MidiDeviceManager(context.getApplicationContext());
            instance = candidate;
            Handler handler = candidate.handler;
            if (!candidate.started) {
                candidate.started = true;
                Context manager = candidate.context;
                // Without the platform MIDI feature, or when the service is null, midi stays null
                // and scanDevices returns at once.
                if (manager.getPackageManager().hasSystemFeature("android.software.midi")) {
                    candidate.midi = (MidiManager) manager.getSystemService("midi");
                    if (candidate.midi != null) {
                        MidiDeviceCallback callback = new MidiDeviceCallback(candidate);
                        try {
                            // A registration failure is ignored, and the first scan and the
                            // reconnect task still run.
                            candidate.midi.registerDeviceCallback(callback, handler);
                        } catch (Exception candidates) {
                        }

                        candidate.scanDevices();
                        // The reconnect task first runs 3 s after setup.
                        handler.postDelayed(candidate.reconnectTask, 3000L);
                    }
                }
            }
        }

        return instance;
    }
    public static byte[] readStream(InputStream input) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[16384];
        while (true) {
            // Reads in 16 KB chunks until read reports the end of the stream, then closes the
            // input.
            int n = input.read(buffer);
            if (n <= 0) {
                break;
            }
            out.write(buffer, 0, n);
        }
        input.close();
        return out.toByteArray();
    }
    public final void removeCallback(Object handle) {
        // Handles that are not a Runnable are ignored.
        if (handle instanceof Runnable) {
            handler.removeCallbacks((Runnable) handle);
        }
    }
    public final void closeDevice(int deviceId) {
        // Iterates over a copy because matching slots are removed from openDevices inside the
        // loop.
        ArrayList snapshot = new ArrayList(openDevices);
        for (MidiDeviceSlot slot : (ArrayList<MidiDeviceSlot>) snapshot) {
            if (slot.state != deviceId) {
                continue;
            }
            // Closes the output ports, then the input ports, then the device, ignoring each error
            // so that one failed close does not stop the rest.
            for (MidiOutputPort port : (ArrayList<MidiOutputPort>) slot.entries) {
                if (port != null) {
                    try {
                        port.close();
                    } catch (Exception exception) {
                    }
                }
            }
            for (MidiInputPort port : slot.ports) {
                if (port != null) {
                    try {
                        port.close();
                    } catch (Exception exception) {
                    }
                }
            }
            MidiDevice device = slot.device;
            if (device != null) {
                try {
                    device.close();
                } catch (Exception exception) {
                }
            }
            openDevices.remove(slot);
            Log.i("YSMIDI", "断开 " + slot.name);
        }
        // Runs even when no slot matched, so the session's list is rebuilt on every call.
        updateDeviceList();
    }

    public final void postDelayed(long delayMillis, Runnable action) {
        handler.postDelayed(action, delayMillis);
    }
    public final SharedPreferences getPrefs() {
        // Mode 0 is Context.MODE_PRIVATE.
        return context.getSharedPreferences("pujia", 0);
    }

    public final void updateDeviceList() {
        ArrayList next = new ArrayList();

        for (MidiDeviceSlot slot : (ArrayList<MidiDeviceSlot>) openDevices) {
            // One LevelItem per open device, holding its id, input port count and name.
            next.add(new LevelItem(slot.state, slot.ports.length, slot.name));
        }
        ProgramSender session = this.session;
        // The string forms of the old and new lists are compared to decide whether listeners run.
        String previous = session.ports.toString();
        session.ports = new ArrayList(next);
        HashSet ids = new HashSet();
        for (LevelItem item : (ArrayList<LevelItem>) session.ports) {
            ids.add(item.id);
        }
        HashSet added = new HashSet(ids);
        // added keeps ids present now but absent from the last snapshot: previous {4} and current
        // {4,7} give {7}.
        added.removeAll(session.pending);
        session.pending = ids;
        // newly connected devices get follow-up tasks after 2 s and 6 s
        if (!added.isEmpty() && session.transpose != 0 && session.cache.isActive()) {
            long[] delays = {2000L, 6000L};
            for (int i = 0; i < 2; i++) {
                long delay = delays[i];
                EventTask task = new EventTask(session, added, 9);
                session.output.postDelayed(delay, task);
            }
        }
        // Listeners and pending runs fire only when the text of the port list differs from before.
        if (!previous.equals(session.ports.toString())) {
            ProgramSender.runAll(session.listeners);
            ProgramSender.runAll(session.pendingRuns);
        }
    }
    public final void scanDevices() {
        if (midi == null) {
            return;
        }

        MidiDeviceInfo[] infos;
        try {
            infos = midi.getDevices();
        } catch (Exception exception) {
            return;
        }

        HashSet current = new HashSet();
        for (MidiDeviceInfo info : infos) {
            // Type 1 is MidiDeviceInfo.TYPE_USB; a device with no input ports cannot receive
            // bytes, so it is skipped.
            if (info.getType() != 1 || info.getInputPortCount() == 0) {
                continue;
            }
            current.add(info.getId());
            boolean open = false;
            for (MidiDeviceSlot slot : (ArrayList<MidiDeviceSlot>) openDevices) {
                if (slot.state == info.getId()) {
                    open = true;
                }
            }

            if (open || pendingDevices.contains(info.getId())) {
                continue;
            }

            // The id is marked pending before the asynchronous open, and if openDevice throws the
            // mark is undone so a later scan tries again.
            pendingDevices.add(info.getId());
            try {
                midi.openDevice(info, new MidiDeviceOpenListener(this, info), handler);
            } catch (Exception exception) {
                pendingDevices.remove(info.getId());
            }
        }

        // Open devices that the system no longer reports are closed.
        for (MidiDeviceSlot slot : (ArrayList<MidiDeviceSlot>) new ArrayList(openDevices)) {
            if (!current.contains(slot.state)) {
                closeDevice(slot.state);
            }
        }
    }

    public final boolean sendBytes(int deviceId, int portIndex, byte[] bytes) {
        for (MidiDeviceSlot slot : (ArrayList<MidiDeviceSlot>) openDevices) {
            if (slot.state != deviceId) {
                continue;
            }

            // An out-of-range index or a null port fails without queuing anything.
            if (portIndex < 0 || portIndex >= slot.ports.length) {
                return false;
            }
            // Only the first slot with a matching id is used, because every path below returns.
            MidiInputPort port = slot.ports[portIndex];
            if (port == null) {
                return false;
            }
            try {
                port.send(bytes, 0, bytes.length);
                return true;
            } catch (Exception exception) {
                Log.i("YSMIDI", "发送失败 " + slot.name + "：" + exception.getMessage() + "，重连");
                ArrayList queue = (ArrayList) pendingSends.get(slot.name);
                if (queue == null) {
                    queue = new ArrayList();
                    pendingSends.put(slot.name, queue);
                }

                // At most 64 failed sends are kept per name, and later ones are dropped.
                if (queue.size() < 64) {
                    queue.add(new Object[] {
                            Integer.valueOf(portIndex),
                            bytes,
                            Long.valueOf(SystemClock.uptimeMillis())
                    });
                }
                // Posts a reconnect step for this device id and returns false, so the caller sees
                // the send as failed even though the bytes are queued.
                handler.post(new DispatchRunnable2(this, slot.state, 3));
                return false;
            }
        }

        // No open device has this id.
        return false;
    }
}

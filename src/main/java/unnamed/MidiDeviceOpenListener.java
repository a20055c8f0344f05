/*
 * Runs when the MIDI manager finishes opening a device. It clears the device's pending mark and
 * builds a MidiDeviceSlot with a cleaned display name, opened input ports and connected output
 * senders. It then registers the slot with the MidiDeviceManager and refreshes the device list.
 * Each output sender delivers to a MidiForwarder tagged with the device id. Sends queued under the
 * slot's display name are then replayed through sendBytes if they are under five seconds old.
 */
package unnamed;

import android.media.midi.MidiDevice;
import android.media.midi.MidiDeviceInfo;
import android.media.midi.MidiInputPort;
import android.media.midi.MidiManager;
import android.media.midi.MidiSender;
import android.os.SystemClock;
import android.util.Log;

import java.util.ArrayList;

public final class MidiDeviceOpenListener implements MidiManager.OnDeviceOpenedListener {

	public final MidiDeviceManager midiService;
	public final MidiDeviceInfo deviceInfo;

  public MidiDeviceOpenListener(MidiDeviceManager midiService,MidiDeviceInfo deviceInfo){
  	this.midiService = midiService;
  	this.deviceInfo = deviceInfo;
  }

  @Override
  public final void onDeviceOpened(MidiDevice device) {
          MidiDeviceManager my = midiService;
          // The pending entry is removed before the null check, so failed opens are cleared too.
          my.pendingDevices.remove(deviceInfo.getId());
          
          if (device == null) return; // 打开失败/被拒
          
          MidiDeviceSlot entry = new MidiDeviceSlot();
          // state holds the device id; it tags forwarded input and is the target passed to
          // sendBytes.
          entry.state = deviceInfo.getId();
          
          String name = deviceInfo.getProperties().getString("name");
          // The fallback joins manufacturer and product, treating null as empty: only product
          // "Keys" gives " Keys", which trims to "Keys".
          if (name == null || name.trim().isEmpty()) {
              String manufacturer = deviceInfo.getProperties().getString("manufacturer");
              String product = deviceInfo.getProperties().getString("product");
              name = ((manufacturer == null ? "" : manufacturer) + " "
                      + (product == null ? "" : product)).trim();
          }
          
          // Trace: "Piano #2  Port" loses "#2", then its whitespace runs collapse, giving "Piano
          // Port". An empty name falls back to the default label.
          entry.name = name.isEmpty() ? "MIDI 设备" : name.replaceAll("#\\d+", "").replaceAll("\\s+", " ").trim();
          entry.device = device;
          // The array is sized to the input port count, and a port that fails to open leaves a
          // null slot. ports.length therefore counts ports, not successful opens.
          entry.ports = new MidiInputPort[deviceInfo.getInputPortCount()];
          for (int p = 0; p < entry.ports.length; p++) {
              try {
                  entry.ports[p] = device.openInputPort(p);
              } catch (Exception ignored) {
              }
          }
          
          for (int p = 0; p < deviceInfo.getOutputPortCount(); p++) {
              try {
                  MidiSender sender = device.openOutputPort(p);
                  // Only non-null senders are connected and kept, so entries.size() counts
                  // connected outputs.
                  if (sender != null) {
                      sender.connect(new MidiForwarder(my, entry.state)); // 按设备 id 标明来源
                      entry.entries.add(sender);
                  }
              } catch (Exception ignored) {
              }
          }
          
          my.openDevices.add(entry);
          
          Log.i("YSMIDI", "连上 " + entry.name + "：能发的口 " + entry.ports.length
                  + " 个，能收的口 " + entry.entries.size() + " 个");
          
          my.updateDeviceList();
          
          // 排队待发的数据：按设备名取出，排队超过 5 秒的不再发
          ArrayList<Object[]> item = (ArrayList<Object[]>) my.pendingSends.remove(entry.name);
          if (item != null) {
              for (Object[] p : item) {
                  // An item queued at 1000 ms is dropped when replay happens at 7000 ms, since
                  // 6000 is not under 5000.
                  if (SystemClock.uptimeMillis() - (Long) p[2] < 5000)
                      my.sendBytes(entry.state, (Integer) p[0], (byte[]) p[1]);
              }
          }
   }
 }

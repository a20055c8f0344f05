package unnamed;

import android.content.SharedPreferences;

/** The open MIDI devices, as ProgramSender and the piano tasks reach them. */
public interface DeviceRegistry {
    boolean sendBytes(int deviceId, int portIndex, byte[] bytes);

    void scanDevices();

    void closeDevice(int deviceId);

    SharedPreferences getPrefs();
}

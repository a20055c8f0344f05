/*
 * Runs a deferred MidiDeviceManager job chosen by mode: mode 0 saves the session's transpose to
 * preferences under "kbTranspose", and every other mode rescans devices.
 */
package unnamed;

public final class TransposeSaveTask implements Runnable {
    public final int mode;
    public final MidiDeviceManager settings;

    public TransposeSaveTask(MidiDeviceManager midiDeviceManager, int n) {
        this.mode = n;
        this.settings = midiDeviceManager;
    }

    @Override
    public final void run() {
        int mode = this.mode;
        MidiDeviceManager midiDeviceManager = this.settings;
        switch (mode) {
            case 0: {
                int saved = midiDeviceManager.getPrefs().getInt("kbTranspose", 0);
                ProgramSender session = midiDeviceManager.session;
                // The preference is written only when it differs from the stored value, so an
                // unchanged transpose causes no editor apply.
                if (saved == session.transpose) break;
                midiDeviceManager.getPrefs().edit().putInt("kbTranspose", session.transpose).apply();
                break;
            }
            case 1: {
                midiDeviceManager.scanDevices();
                break;
            }
            default: {
                midiDeviceManager.scanDevices();
            }
        }
    }
}

/*
 * Holds two untyped slots, head and tail, filled differently by each constructor; serialize joins
 * them with a bar and writes a null slot as empty text.
 */
package unnamed;

import java.io.File;

public final class KeyState {
    public Object head, tail;

    public KeyState(int kind) {
        // Kind 1 gets a sixteen-slot KeyState array, kind 3 leaves both slots null, and any other
        // kind gets sixteen strings.
        if (kind != 1) {
            if (kind != 3) {
                head = "";
                tail = new String[16];
                return;
            }
            return;
        }
        head = "";
        tail = new KeyState[16];
    }

    public KeyState(MidiDeviceManager mgr) {
        this.tail = mgr;
        head = new File(mgr.context.getFilesDir(), "keyctl.json");
    }

    public String serialize() { return (head == null ? "" : (String) head) + "|" + (tail != null ? (String) tail : ""); }
}

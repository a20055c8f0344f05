/*
 * Reads named entries from a keyboard over MIDI system exclusive messages and builds the result
 * for a LiveSetImporter. Replies arrive in onSysexData, which stores name bytes in banks under a
 * 16-bit address key and per-slot flags in noteFlags. readPage, fetchNameBlock and fillSlot send
 * requests and schedule their next step on host.io after short delays. startFill queues every
 * character still missing, and deliverPatchNames turns the banks into one head name plus 16 pages
 * of 16 names, resets the host's status and hands the result to the callback.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;

public final class SysexBankReader {
    public final LiveSetImporter callback;
    public final int deviceId;
    public int filledCount;
    public final PianoPairManager host;
    public final ArrayList keys;
    public boolean ready;
    /**
     * Pairs of bank key and character position still missing, built by startFill and walked by
     * fillSlot.
     */
    public ArrayList missingSlots;
    public ArrayList pendingIndices;
    public final HashMap noteFlags = new HashMap<>();
    /**
     * Maps a bank key to 20 character codes; -1 marks a byte not yet received and 0 ends the name.
     */
    public final HashMap banks = new HashMap<>();

    public SysexBankReader(PianoPairManager pianoPairManager, int deviceId, LiveSetImporter liveSetImporter) {
        this.keys = new ArrayList();
        this.host = pianoPairManager;
        this.deviceId = deviceId;
        this.callback = liveSetImporter;
    }

    public final void deliverPatchNames() {
        KeyState keyState = new KeyState(1);
        keyState.head = readString(0);
        for (int i = 0; i < 16; i++) {
            KeyState pageState = new KeyState(0);
            // Keys put the group in the high byte. Page 3 reads its title from (3|16)<<8 = 4864
            // and its slot 5 name from (3|32)<<8|5 = 8965, while that slot's flag is stored under
            // 3<<4|5 = 53.
            pageState.head = readString(((i | 16) << 8) | 0);
            for (int slot = 0; slot < 16; slot++) {
                String string = readString(((i | 32) << 8) | slot);
                Boolean flag = (Boolean) this.noteFlags.get((i << 4) | slot);
                String[] names = (String[]) pageState.tail;
                boolean visible = false;
                // A name is shown only when it is non-empty and its flag is either true or was
                // never received.
                if (!string.isEmpty() && (flag == null || flag.booleanValue())) {
                    visible = true;
                }
                names[slot] = visible ? string : null;
            }
            ((KeyState[]) keyState.tail)[i] = pageState;
        }
        PianoPairManager pianoPairManager = this.host;
        pianoPairManager.enabled = false;
        pianoPairManager.reloadCallback = null;
        pianoPairManager.statusText = "";
        pianoPairManager.notifyListeners(5);
        this.callback.applyLiveSet(keyState);
    }

    public final void fetchNameBlock(int index) {
        if (index >= this.pendingIndices.size()) {
            this.host.io.postDelayed(800L, new DispatchTask(this, 3));
            return;
        }
        // Progress text is updated every 16 entries, at 0, 16, 32 and so on.
        if (index % 16 == 0) {
            this.host.statusText = "补名字 " + index + "/" + this.pendingIndices.size() + "…";
            this.host.notifyListeners(5);
        }
        int intValue = ((Integer) this.pendingIndices.get(index)).intValue();
        sendSysex(48, 3, intValue >> 8, intValue & 255, 0);
        // At entry 20, if ready is still false, the next step waits about a second instead of 12
        // ms.
        if (index == 20 && !this.ready) {
            this.host.io.postDelayed(1012L, new StepRunnable(this, index, 3));
        } else {
            this.host.io.postDelayed(12L, new StepRunnable(this, index, 4));
        }
    }

    public final void readPage(int page) {
        if (page >= 16) {
            this.host.io.postDelayed(1000L, new DispatchTask(this, 2));
            return;
        }
        this.host.statusText = "读第 " + (page + 1) + "/16 页…";
        this.host.notifyListeners(5);
        sendSysex(32, 4, 6, 16, page);
        this.host.io.postDelayed(150L, new StepRunnable(this, page, 2));
    }

    public final void fillSlot(int index) {
        if (index >= this.missingSlots.size()) {
            // Once every queued slot has been walked, a follow-up step is scheduled after 800 ms
            // if any request went out; if none did, the names are delivered now.
            if (this.filledCount > 0) {
                this.host.io.postDelayed(800L, new DispatchTask(this, 1));
                return;
            } else {
                deliverPatchNames();
                return;
            }
        }
        int[] slot = (int[]) this.missingSlots.get(index);
        int[] chars = (int[]) this.banks.get(slot[0]);
        // Slots filled by a reply since startFill ran are skipped without sending a request.
        if (chars != null && chars[slot[1]] >= 0) {
            fillSlot(index + 1);
            return;
        }
        sendSysex(48, 3, slot[0] >> 8, slot[0] & 255, slot[1]);
        int count = this.filledCount + 1;
        this.filledCount = count;
        // Every 40th request updates the progress text and waits 50 ms; the others go out 4 ms
        // apart.
        if (count % 40 == 0) {
            this.host.statusText = "补字 " + this.filledCount + "…";
            this.host.notifyListeners(5);
            this.host.io.postDelayed(50L, new StepRunnable(this, index, 0));
            return;
        }
        this.host.io.postDelayed(4L, new StepRunnable(this, index, 1));
    }

    public final String readString(int key) {
        int[] chars = (int[]) this.banks.get(key);
        if (chars == null) {
            return "";
        }
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        for (int value : chars) {
            // Stops at the terminator 0 or at the first byte not yet received, so a name with a
            // gap is cut short there.
            if (value <= 0) {
                break;
            }
            stream.write(value);
        }
        try {
            return new String(stream.toByteArray(), "UTF-8").trim();
        } catch (Exception e) {
            return "";
        }
    }

    public final void sendSysex(int command, int group, int addressHigh, int addressLow, int offset) {
        // 240 opens the system exclusive message and 247 closes it; command, group, the two
        // address bytes and offset sit in between.
        this.host.sendBytes(this.deviceId, MidiUtil.buildBytes(240, 67, command, 127, 28, 13, group, addressHigh, addressLow, offset, 247), "", true);
    }

    public final void startFill() {
        // When ready is false the importer gets null, and the host is reset the same way as on
        // delivery.
        if (!this.ready) {
            PianoPairManager pianoPairManager = this.host;
            pianoPairManager.enabled = false;
            pianoPairManager.reloadCallback = null;
            pianoPairManager.statusText = "";
            pianoPairManager.notifyListeners(5);
            this.callback.applyLiveSet(null);
            return;
        }
        this.missingSlots = new ArrayList();
        for (Integer key : (ArrayList<Integer>) this.keys) {
            int intValue = key;
            int[] chars = (int[]) this.banks.get(intValue);
            if (chars != null) {
                boolean complete = false;
                int[] stored = (int[]) this.banks.get(intValue);
                if (stored != null) {
                    // If no 0 appears, any -1 marks the name incomplete, and each -1 position is
                    // then queued.
                    boolean noneMissing = true;
                    for (int value : stored) {
                        // a terminator marks the name as complete
                        if (value == 0) {
                            noneMissing = true;
                            break;
                        }
                        if (value < 0) {
                            noneMissing = false;
                        }
                    }
                    complete = noneMissing;
                }
                if (!complete) {
                    for (int slot = 0; slot < 20; slot++) {
                        if (chars[slot] < 0) {
                            this.missingSlots.add(new int[]{intValue, slot});
                        }
                    }
                }
            }
        }
        this.filledCount = 0;
        fillSlot(0);
    }

    public final void onSysexData(int kind, int addressHigh, int addressLow, int offset, int start, int end, byte[] data) {
        // A high nibble of 0 to 2 in addressHigh carries name bytes. Each byte lands at offset +
        // k, and bytes past position 19 are dropped. Masking with 255 keeps stored values in 0 to
        // 255, so -1 only ever means not received.
        if (kind == 3 && addressHigh >> 4 <= 2) {
            int key = (addressHigh << 8) | addressLow;
            int[] chars = (int[]) this.banks.get(key);
            if (chars == null) {
                chars = new int[20];
                Arrays.fill(chars, -1);
                this.banks.put(key, chars);
            }
            for (int k = 0; start + k < end; k++) {
                int target = offset + k;
                if (target < 20) {
                    chars[target] = data[start + k] & 255;
                }
            }
            return;
        }
        // A high nibble of 3 carries slot data whose byte at block position 11 is the show flag.
        // With offset 8 and start 4 it is read from data[7], but only if at least four bytes
        // arrived.
        if (kind == 3 && addressHigh >> 4 == 3) {
            int part = addressHigh & 15;
            int slot = addressLow & 15;
            if (offset <= 11) {
                if (11 - offset < end - start) {
                    this.noteFlags.put((part << 4) | slot, data[start + (11 - offset)] != 0);
                }
            }
        }
    }
}

/*
 * Runs one action on a SysexBankReader, picked by the mode fixed at construction. Mode 0 starts a
 * fill, mode 1 delivers patch names, and mode 2 queues each unloaded key and then fetches name
 * block 0.
 */
package unnamed;

import java.util.ArrayList;

public final class DispatchTask implements Runnable {

    public final int mode;
    public final SysexBankReader target;

    public DispatchTask(SysexBankReader target, int mode) {
        this.mode = mode;
        this.target = target;
    }

    @Override
    public final void run() {
        switch (mode) {
            case 0:
                target.startFill();
                return;
            case 1:
                target.deliverPatchNames();
                return;
            case 2:
                // Queue every key whose bank has not been loaded yet
                target.pendingIndices = new ArrayList<Integer>();
                for (int i : (ArrayList<Integer>) target.keys) if (!target.banks.containsKey(i)) target.pendingIndices.add(i);
                target.fetchNameBlock(0);
                return;
            // Any other mode falls back to the same fill as mode 0.
            default:
                target.startFill();
                return;
        }
    }
}

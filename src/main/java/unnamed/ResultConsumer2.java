/*
 * Receives an int result on behalf of a DeviceConfig. Kind 0 treats 0 as a confirmation: it clears
 * the tone list, the current id and the category, then runs callback. Any other kind stores the
 * result as the port and always runs callback.
 */
package unnamed;

import java.util.ArrayList;
import java.util.function.IntConsumer;

public final class ResultConsumer2 implements IntConsumer {
    public final int kind;
    public final DeviceConfig target;
    public final Runnable callback;

    public ResultConsumer2(int kind, DeviceConfig target, Runnable callback) {
        this.kind = kind;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void accept(int result) {
        int kind = this.kind;
        Runnable callback = this.callback;
        DeviceConfig target = this.target;
        switch (kind) {
            case 0: {
                // In kind 0 a nonzero result leaves target unchanged and skips the callback.
                if (result == 0) {
                    target.tones = new ArrayList();
                    target.curId = null;
                    target.curCategory = "";
                    callback.run();
                }
                return;
            }
            default: {
                target.port = result;
                callback.run();
            }
        }
    }
}

/*
 * Writes a value edited in the piano panel into a DeviceConfig field chosen by n, then asks the
 * panel's controller to schedule a refresh.
 */
package unnamed;

import java.util.function.Consumer;

/** 把面板上改动的值写进配置，并通知刷新 */
public final class ValueConsumer implements Consumer {
    public final PianoPanelView owner;
    public final DeviceConfig target;
    public final int n;

    public ValueConsumer(PianoPanelView owner, DeviceConfig target, int n) { this.owner = owner; this.target = target; this.n = n; }

    @Override
    public final void accept(Object v) {
        // The value is cast to String for case 0 and the default, and to Boolean for cases 1 to 3.
        // A value of the other type throws ClassCastException before any refresh is scheduled.
        switch (n) {
            case 0: target.title = (String) v; owner.controller.scheduleRefresh(); break;

            case 1: target.showVolume = (Boolean) v; owner.controller.scheduleRefresh(); break;

            case 2: target.showVolume = (Boolean) v; owner.controller.scheduleRefresh(); break;

            case 3: target.showVolume = (Boolean) v; owner.controller.scheduleRefresh(); break;

            default: target.learnMap = (String) v; owner.controller.scheduleRefresh(); break;
        }
    }
}

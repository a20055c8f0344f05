/*
 * Moves one DeviceConfig setting up or down by one step, clamped to its range, and then always
 * runs the rerender callback.
 */
package unnamed;

/** 把设置里的某个数值加减一档（带上下限），改完刷新 */
public final class CounterStep implements Runnable {
    public final int n;
    public final DeviceConfig runner;
    public final Runnable rerender;

    public CounterStep(int n, DeviceConfig runner, PianoSetupRunnable rerender) {
        this.n = n; this.runner = runner; this.rerender = rerender;
    }

    @Override public final void run() {
        // Case 0 raises and the default lowers ctlChannel within 1 to 16. Cases 1 and 2 move
        // sceneCount within 1 to 8, and cases 3 and 4 move channel within 1 to 16. For example,
        // channel 16 plus one stays 16.
        switch (n) {
            case 0: runner.ctlChannel = Math.min(16, runner.ctlChannel + 1); rerender.run(); break;
            case 1: runner.sceneCount = Math.max(1, runner.sceneCount - 1); rerender.run(); break;
            case 2: runner.sceneCount = Math.min(8, runner.sceneCount + 1); rerender.run(); break;
            case 3: runner.channel = Math.max(1, runner.channel - 1); rerender.run(); break;
            case 4: runner.channel = Math.min(16, runner.channel + 1); rerender.run(); break;
            default: runner.ctlChannel = Math.max(1, runner.ctlChannel - 1); rerender.run(); break;
        }
    }
}

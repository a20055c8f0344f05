/*
 * Moves a PartCount's channel one step down for direction 0 or one step up for any other
 * direction, clamped to the range 1 to 16, then always runs the callback.
 */
package unnamed;

public final class StepRunnable3 implements Runnable {
    public final int direction;
    public final PartCount target;
    public final Runnable callback;

    public StepRunnable3(PartCount target, PianoSetupRunnable callback, int direction) {
        this.direction = direction;
        this.target = target;
        this.callback = callback;
    }

    @Override
    public final void run() {
        int direction = this.direction;
        Runnable callback = this.callback;
        PartCount target = this.target;
        switch (direction) {
            case 0: {
                // At channel 1 a step down stays at 1; likewise a step up from 16 stays at 16.
                target.channel = Math.max(1, target.channel - 1);
                callback.run();
                return;
            }
            default: {
                target.channel = Math.min(16, target.channel + 1);
                callback.run();
                return;
            }
        }
    }
}

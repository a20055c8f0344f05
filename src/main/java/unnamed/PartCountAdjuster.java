/*
 * Shifts the channel number of one part down or up by one and then runs the completion callback.
 * Mode 0 decrements and every other mode increments. Both branches first reassign styleTracks from
 * defaultTones(), so the step is applied to whatever list defaultTones() returns and not to the
 * previous styleTracks. Every part whose id matches is changed, not only the first.
 */
package unnamed;

public final class PartCountAdjuster implements Runnable {
    public final int adjustMode;
    public final DeviceConfig model;
    public final String partId;
    public final Runnable onDone;

    public PartCountAdjuster(DeviceConfig model, String partId, PianoSetupRunnable onDone, int adjustMode) {
        this.adjustMode = adjustMode;
        this.model = model;
        this.partId = partId;
        this.onDone = onDone;
    }

    @Override
    public final void run() {
        int adjustMode = this.adjustMode;
        String partId = this.partId;
        Runnable onDone = this.onDone;
        DeviceConfig model = this.model;
        switch (adjustMode) {
            case 0: {
                model.styleTracks = model.defaultTones();
                for (PartCount part : model.styleTracks)
                    if (part.id.equals(partId)) part.channel = Math.max(1, part.channel - 1);
                onDone.run();
                break;
            }

            default: {
                model.styleTracks = model.defaultTones();
                for (PartCount part : model.styleTracks)
                    if (part.id.equals(partId)) part.channel = Math.min(16, part.channel + 1);
                onDone.run();
                break;
            }
        }
    }

}

package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Per-channel state for one device's transfer. buffer starts null until something assigns it.
 */
public final class SysexBuffer {
    public final int channel;
    public final PianoPairManager device;
    public ByteArrayOutputStream buffer;
    public int retries;
    public int offset;
    public int length;
    public SysexBuffer(PianoPairManager device, int channel) {
        super();
        this.device = device;
        this.channel = channel;
    }
}

package unnamed;

import java.io.ByteArrayOutputStream;

/**
 * Per-port parsing state for one device's incoming MIDI. sysexBuffer starts null until something
 * assigns it.
 */
public final class SysexBuffer {
    public final int portId;
    public final PianoPairManager owner;
    public ByteArrayOutputStream sysexBuffer;
    public int runningStatus;
    public int dataCount;
    public int firstData;
    public SysexBuffer(PianoPairManager owner, int portId) {
        super();
        this.owner = owner;
        this.portId = portId;
    }
}

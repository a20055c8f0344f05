package unnamed;

/**
 * Pairs a port index with one packet's bytes. The array is stored as passed, not copied.
 */
public final class SysexPacket {
    public final int part;
    public final byte[] data;

    public SysexPacket(int part, byte[] data) {
        super();
        this.part = part;
        this.data = data;
    }
}

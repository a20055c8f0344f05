package unnamed;

/**
 * Pairs a code with one packet's bytes. The array is stored as passed, not copied.
 */
public final class SysexPacket {
    public final int code;
    public final byte[] data;

    public SysexPacket(int code, byte[] data) {
        super();
        this.code = code;
        this.data = data;
    }
}

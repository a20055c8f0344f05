package unnamed;

/** A row of the PSR voice table: category, voice name, bank MSB and LSB, 0-based program. */
public final class ToneEntry {
    public final String category;
    public final String name;
    public final int msb;
    public final int lsb;
    public final int program;

    public ToneEntry(String category, String name, int msb, int lsb, int program) {
        this.category = category;
        this.name = name;
        this.msb = msb;
        this.lsb = lsb;
        this.program = program;
    }
}

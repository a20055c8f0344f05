/*
 * Mutable record with a random 8-hex key, start and end numbers, a line number, flags and several
 * text fields. copy keeps the key, so a copy and its source share the same key. parseColors reads
 * three values from the hex string in colorCode, and isBlank reports markers that have no line,
 * note or colour code.
 */
package unnamed;

public final class Marker {
    public String key;
    public String title;
    public int startBar;
    public int endBar;
    public int lineNo;
    public int flags;
    public String colorCode;
    public String note;
    public String label;
    public String extra;
    public int rank;
    public String tagA;
    public String tagB;

    public Marker() {
        // The value -1 in the bar and line fields means unset; isBlank relies on lineNo being
        // negative.
        this.key = PianoPairManager.randomHex8();
        this.title = "";
        this.startBar = -1;
        this.endBar = -1;
        this.lineNo = -1;
        this.flags = 0;
        this.colorCode = "";
        this.note = "";
        this.label = "";
        this.extra = "";
        this.rank = 0;
        this.tagA = "";
        this.tagB = "";
    }

    public final Marker copy() {
        // The six-argument constructor draws a fresh random key, so the key is overwritten to keep
        // the copy's key equal to the source's.
        Marker marker = new Marker(this.title, this.startBar, this.endBar, this.lineNo, this.tagA, this.tagB);
        marker.key = this.key;
        marker.flags = this.flags;
        marker.colorCode = this.colorCode;
        marker.note = this.note;
        marker.label = this.label;
        marker.extra = this.extra;
        marker.rank = this.rank;
        return marker;
    }

    public final int[] parseColors() {
        // Needs at least 8 bytes: two 3-byte groups whose first byte has high nibble 0xB and whose
        // second byte is 0 and then 32, followed by a byte with high nibble 0xC. Bytes 2, 5 and 7
        // are returned, masked to 0–255; any other layout gives null, and the low nibbles are not
        // checked.
        byte[] buf = MidiUtil.parseHex(colorCode);
        if (buf.length < 8) return null;
        if ((buf[0]&0xF0)!=0xB0||buf[1]!=0||(buf[3]&0xF0)!=0xB0||buf[4]!=32||(buf[6]&0xF0)!=0xC0) return null;
        return new int[]{buf[2]&255, buf[5]&255, buf[7]&255};
    }

    public final boolean isBlank() {
        // Title, bars, tags and the other text fields do not count; only the line number, note and
        // colour code do.
        return this.lineNo < 0 && this.note.isEmpty() && this.colorCode.isEmpty();
    }

    public Marker(String string, int n, int n2, int n3, String string2, String string3) {
        this.key = PianoPairManager.randomHex8();
        this.flags = 0;
        this.colorCode = "";
        this.note = "";
        this.label = "";
        this.extra = "";
        this.rank = 0;
        this.title = string;
        this.startBar = n;
        this.endBar = n2;
        this.lineNo = n3;
        this.tagA = string2;
        this.tagB = string3;
    }
}

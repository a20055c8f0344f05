/*
 * Static helpers for raw MIDI byte messages. buildBytes narrows ints to bytes. The three builders
 * place an offset value, value + 64, inside fixed SysEx frames that start with F0 and end with F7.
 * toHex and parseHex convert between byte arrays and separated hex text, splitMessages cuts a byte
 * stream into whole messages, and detectBrand and noteName map text and semitone offsets to
 * labels.
 */
package unnamed;

import java.io.ByteArrayOutputStream;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.regex.Pattern;

public abstract class MidiUtil {

    /**
     * This array runs parallel to NOTE_OFFSETS, so the name at index i belongs to the offset at
     * index i.
     */
    public static final String[] NOTE_NAMES = {
            "C", "♯C", "D", "♭E", "E", "F", "♯F", "G", "♭A", "A", "♭B", "B"
    };

    /**
     * Offsets above +6 are stored as negatives, so G is -5 and B is -1.
     */
    public static final int[] NOTE_OFFSETS = {
            0, 1, 2, 3, 4, 5, 6, -5, -4, -3, -2, -1
    };

    public static final Pattern MODEL_PATTERN = Pattern.compile("\\b(MODX|MONTAGE) M(\\d|\\b)");

    public static byte[] buildBytes(int... a) {
        byte[] r = new byte[a.length];
        for (int i = 0; i < a.length; i++) {
            // The cast keeps the low 8 bits. For example, 240 becomes (byte) -16, which is 0xF0.
            r[i] = (byte) a[i];
        }
        return r;
    }

    public static String detectBrand(String model) {
        String m = model.toLowerCase();
        // Matching ignores case, and "korg" is checked first, so a name containing both korg and
        // yamaha returns "korg".
        if (m.contains("korg")) {
            return "korg";
        }
        return m.contains("yamaha") || m.contains("modx") || m.contains("montage") ? "yamaha" : "other";
    }

    public static String toHex(byte[] data) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < data.length; i++) {
            if (i > 0) {
                sb.append(' ');
            }
            // Masking with 0xFF prints bytes as unsigned. For example, (byte) -16 prints as "F0".
            sb.append(String.format("%02X", data[i] & 0xFF));
        }
        return sb.toString();
    }

    public static byte[] parseHex(String text) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        if (text == null) {
            return new byte[0];
        }
        // The text is split on runs of spaces or commas. Empty tokens, tokens longer than two
        // characters and non-hex tokens are skipped silently. For example, "F0,7f 123 zz" gives F0
        // 7F.
        String[] parts = text.split("[ ,]+");
        for (String part : parts) {
            if (!part.isEmpty() && part.length() <= 2) {
                try {
                    out.write(Integer.parseInt(part, 16));
                } catch (NumberFormatException ignored) {}
            }
        }
        return out.toByteArray();
    }

    public static String noteName(int noteInOctave) {
        for (int i = 0; i < NOTE_OFFSETS.length; i++) {
            if (NOTE_OFFSETS[i] == noteInOctave) {
                return NOTE_NAMES[i];
            }
        }
        // An offset with no name is shown as a signed number. For example, 7 gives "+7", -6 gives
        // "-6", and 0 gives "C".
        return (noteInOctave > 0 ? "+" : "") + noteInOctave;
    }

    // 把字节流按 MIDI 消息切开：SysEx 到 F7 为止，C0/D0 两字节，其余通道消息三字节；
    // 散落的数据字节跳过，不完整的结尾丢弃。
    public static ArrayList<byte[]> splitMessages(byte[] bytes) {
        ArrayList<byte[]> r = new ArrayList<>();
        int i = 0;
        while (i < bytes.length) {
            int b = bytes[i] & 0xFF;
            if (b == 0xF0) {
                int end = -1;
                for (int j = i; j < bytes.length; j++) {
                    if ((bytes[j] & 0xFF) == 0xF7) {
                        end = j;
                        break;
                    }
                }
                // A SysEx with no closing F7 stops the split, and every byte from F0 onward is
                // dropped.
                if (end < 0) { break; }
                r.add(Arrays.copyOfRange(bytes, i, end + 1));
                i = end + 1;
            } else if (b >= 0x80 && b < 0xF0) {
                // Only the high nibble decides the length. For example, C5 05 is a two-byte
                // message, while 93 3C 64 is a three-byte one.
                int len = ((b & 0xF0) == 0xC0 || (b & 0xF0) == 0xD0) ? 2 : 3;
                // A channel message cut off at the end of the stream ends the loop.
                if (i + len > bytes.length) { break; }
                r.add(Arrays.copyOfRange(bytes, i, i + len));
                i += len;
            } else {
                i++;
            }
        }
        return r;
    }

    public static byte[] universalMasterVolume(int volume) {
        // The value is shifted by 64 before it is stored. For example, volume 0 writes 64 and
        // volume -10 writes 54.
        return buildBytes(0xF0, 0x7F, 0x7F, 0x04, 0x04, 0x00, volume + 64, 0xF7);
    }

    public static byte[] transposeSysex(int semitones) {
        // Semitones are stored shifted by 64. For example, -2 writes 62 and +3 writes 67.
        return buildBytes(0xF0, 0x43, 0x10, 0x7F, 0x1C, 0x0D, 0x00, 0x00, 0x02, 0x00, 0x00, semitones + 64, 0xF7);
    }

    public static byte[] partSysex(int part) {
        // The part number is stored shifted by 64 in the byte before F7.
        return buildBytes(0xF0, 0x43, 0x10, 0x7F, 0x1C, 0x07, 0x00, 0x00, 0x07, part + 64, 0xF7);
    }
}

/*
 * Holds character-mapping, replacement and word-index tables read from a gzip stream, and applies
 * them to strings. The stream is a sequence of length-prefixed UTF-8 strings followed by binary
 * word segments; the exact read order is in load. Each table is indexed directly by a UTF-16 char
 * value, so each lookup is a single array access. load builds everything into locals and publishes
 * it only after a complete read; the volatile loaded flag tells applyCharMap and applyReplacements
 * when they may use the tables.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.GZIPInputStream;

public abstract class GzipStringTable {
    /**
     * A zero entry means the character has no single-character mapping.
     */
    public static char[] directCharMap = new char[0];
    /**
     * Holds mappings whose value is not exactly one character, including empty strings, which
     * delete the character. applyCharMap only consults it for chars at or above 13312.
     */
    public static String[] wideCharMap;
    public static String[] replacementMap;
    public static String[] words = new String[0];
    public static int[] wordOffsets = new int[0];
    public static int[] wordLengths = new int[0];
    public static short[][] wordIndexes = new short[0][];
    public static volatile boolean loaded;
    /**
     * Reads a 4-byte big-endian length followed by that many bytes, decoded as UTF-8.
     */
    public static String readString(DataInputStream in) throws IOException {
        byte[] buf = new byte[in.readInt()];
        in.readFully(buf);
        return new String(buf, "UTF-8");
    }

    /**
     * Returns the original instance untouched when no character has a replacement. Otherwise it
     * copies the untouched prefix and then substitutes per character. For example, with 'a' mapped
     * to "xy", "bab" becomes "bxyb".
     */
    public static String applyReplacements(String text) {
        if (text == null) {
            return "";
        } else if (!loaded) {
            return text;
        } else {
            String[] replMap = replacementMap;
            int len = text.length();
            int start;
            for (start = 0; start < len && replMap[text.charAt(start)] == null; ++start) {
            }
            if (start == len) {
                return text;
            } else {
                StringBuilder sb = new StringBuilder(len + 2);
                sb.append(text, 0, start);

                for (int i = start; i < len; ++i) {
                    char c = text.charAt(i);
                    String repl = replMap[c];
                    if (repl != null) {
                        sb.append(repl);
                    } else {
                        sb.append(c);
                    }
                }

                return sb.toString();
            }
        }
    }

    /**
     * Synchronized, so concurrent loads and lookupWord calls do not interleave. On an IOException
     * nothing is published and the previous tables and loaded state stay as they were. The stream
     * is always closed.
     */
    public static synchronized void load(InputStream gzipStream) {
        if (gzipStream == null) {
            return;
        }

        try {
            DataInputStream in = new DataInputStream(new GZIPInputStream(gzipStream, 65536));
            char[] direct = new char[65536];
            String[] wide = new String[65536];
            String dKeys = readString(in);
            // The -1 limit keeps trailing empty values, so every key still lines up with its value
            // at the same index.
            String[] dVals = readString(in).split("\n", -1);

            for (int i = 0; i < dKeys.length(); ++i) {
                String v = dVals[i];
                // Values of exactly one character go to the direct table; any other length,
                // including empty, goes to the wide table.
                if (v.length() == 1) {
                    direct[dKeys.charAt(i)] = v.charAt(0);
                } else {
                    wide[dKeys.charAt(i)] = v;
                }
            }

            String[] repl = new String[65536];
            String rKeys = readString(in);
            String[] rVals = readString(in).split("\n", -1);

            for (int i = 0; i < rKeys.length(); ++i) {
                repl[rKeys.charAt(i)] = rVals[i];
            }

            // Index 0 is left empty so that a zero word index means "no word".
            String[] rawWords = readString(in).split(" ");
            String[] wordsWithPlaceholder = new String[rawWords.length + 1];
            System.arraycopy(rawWords, 0, wordsWithPlaceholder, 1, rawWords.length);
            // Each segment maps a contiguous code range, starting at its offset and spanning its
            // length, to indexes into the words array.
            int segCount = in.readInt();
            int[] wOff = new int[segCount];
            int[] wLen = new int[segCount];
            short[][] wIdx = new short[segCount][];

            for (int s = 0; s < segCount; ++s) {
                wOff[s] = in.readInt();
                wLen[s] = in.readInt();
                byte[] raw = new byte[wLen[s] * 2];
                in.readFully(raw);
                short[] arr = new short[wLen[s]];

                for (int j = 0; j < wLen[s]; ++j) {
                    int lo = j * 2;
                    int hi = j * 2 + 1;
                    // Combines two bytes big-endian. For example, bytes 0x01 and 0x02 give 258.
                    arr[j] = (short)((raw[lo] & 255) << 8 | raw[hi] & 255);
                }

                wIdx[s] = arr;
            }

            // Assigning loaded last means a reader that sees loaded as true also sees the new
            // tables, because loaded is volatile.
            directCharMap = direct;
            wideCharMap = wide;
            replacementMap = repl;
            words = wordsWithPlaceholder;
            wordOffsets = wOff;
            wordLengths = wLen;
            wordIndexes = wIdx;
            loaded = true;
        } catch (IOException e) {
        } finally {
            try {
                gzipStream.close();
            } catch (IOException ignored) {
            }

        }
    }

    /**
     * Finds the segment whose range contains code. For example, with offset 100 and length 5, code
     * 103 reads position 3. The index is masked to unsigned, so values up to 65535 are valid.
     * Returns null for a code outside every segment, for index 0, and before any load, when the
     * arrays are empty.
     */
    public static synchronized String lookupWord(int code) {
        for (int s = 0; s < wordOffsets.length; ++s) {
            int position = code - wordOffsets[s];
            if (position >= 0 && position < wordLengths[s]) {
                int wordIndex = wordIndexes[s][position] & '\uffff';
                return wordIndex != 0 ? words[wordIndex] : null;
            }
        }

        return null;
    }

    /**
     * Uses the same fast path as applyReplacements: the original string is returned when no
     * character maps.
     */
    public static String applyCharMap(String text) {
        if (text == null) {
            return "";
        } else if (!loaded) {
            return text;
        } else {
            char[] dMap = directCharMap;
            int len = text.length();

            int start;
            char c;
            for (start = 0; start < len; ++start) {
                c = text.charAt(start);
                // Stops at the first character that has either a direct mapping or, for chars at
                // or above 13312, a wide mapping.
                if (dMap[c] != 0 || c >= 13312 && wideCharMap[c] != null) {
                    break;
                }
            }

            if (start == len) {
                return text;
            } else {
                StringBuilder sb = new StringBuilder(len + 2);
                sb.append(text, 0, start);

                for (int i = start; i < len; ++i) {
                    c = text.charAt(i);
                    char mapped = dMap[c];
                    if (mapped != 0) {
                        sb.append(mapped);
                    } else if (c >= 13312) {
                        String wideVal = wideCharMap[c];
                        if (wideVal != null) {
                            sb.append(wideVal);
                            continue;
                        }

                        sb.append(c);
                    } else {
                        sb.append(c);
                    }
                }

                return sb.toString();
            }
        }
    }
}

package unnamed;

/**
 * Folds pasted text before the setlist parser reads it: full-width ASCII forms become ASCII (the
 * parser's patterns look for ASCII ':', ',', '|' and '('), then GzipStringTable's char map applies
 * (traditional to simplified once the table is loaded). Circled and other numbered symbols stay,
 * since the parser rewrites them itself.
 */
public final class TextConverter {
    public static String convert(String text) {
        StringBuilder sb = new StringBuilder(text.length());
        for (int i = 0; i < text.length(); i++) {
            char c = text.charAt(i);
            // U+FF01..U+FF5E mirror U+0021..U+007E.
            sb.append(c >= '\uff01' && c <= '\uff5e' ? (char) (c - 0xfee0) : c);
        }
        return GzipStringTable.applyCharMap(sb.toString());
    }
}

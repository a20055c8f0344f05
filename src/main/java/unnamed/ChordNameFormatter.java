/*
 * Validates key names written in various ways, including transitions like "A-Bb", and rewrites
 * them into display form with ♭/♯ symbols, arrows and a trailing 调. Also provides a helper that
 * sizes a padded box around text drawn with a given Paint.
 */
package unnamed;

import android.graphics.Paint;
import android.graphics.Typeface;

import java.util.regex.Pattern;

public abstract class ChordNameFormatter {

  public static final Typeface BOLD_TYPEFACE = Typeface.create("sans-serif-black", Typeface.NORMAL);

  /**
   * The pattern allows an optional leading accidental, a letter A–G, an optional accidental and an
   * optional m. Any number of further such names may follow, each joined by a dash variant, tilde,
   * arrow or 转 with optional spaces.
   */
  public static final Pattern CHORD_PATTERN = Pattern.compile(
      "^[#b]?[A-G][#b]?m?(?:\\s*(?:-|—|–|~|→|转)\\s*[#b]?[A-G][#b]?m?)*$"
  );

  /** 文字外框宽高：文字实际占位再加按字号算的边距。*/
  public static float[] measureTextBox(String text, Paint p) {
    Paint.FontMetrics fm = p.getFontMetrics();
    // Width is text width plus 0.7×text size, and height is ascent-to-descent plus 0.25×text size,
    // both rounded up. At size 20 with text 50 wide, the width is ceil(50+14)=64.
    return new float[]{
        (float) Math.ceil(p.measureText(text) + p.getTextSize() * 0.7f),
        (float) Math.ceil((fm.descent - fm.ascent) + p.getTextSize() * 0.25f)};
  }

  /** 把各种写法的转调整理成规范形式（A-Bb => A→B♭调），不合法的返回 null。*/
  public static String normalizeChordName(String raw) {
    if (raw == null) return null;
    // Full-width and Unicode accidentals are turned into ASCII # and b first, so the pattern only
    // has to handle those two.
    String s = raw.replace("（点歌）", "").replace("(点歌)", "")
        .replace("＃", "#").replace("♭", "b").replace("♯", "#").trim();
    if (s.isEmpty() || !CHORD_PATTERN.matcher(s).matches()) return null;
    StringBuilder out = new StringBuilder();
    // Trace for "bA - C#m": the parts are "bA" and "C#m", which become "♭A" and "C♯m", giving
    // "♭A→C♯m调". Lowercase b is never a note letter, so it can only be an accidental.
    for (String x : s.split("[-—–~→转]")) {
      x = x.trim();
      if (x.isEmpty()) continue;
      if (x.startsWith("b")) x = "♭" + x.substring(1);
      else if (x.startsWith("#")) x = "♯" + x.substring(1);
      if (x.length() >= 2 && x.charAt(1) == 'b') x = x.substring(0, 1) + "♭" + x.substring(2);
      if (x.length() >= 2 && x.charAt(1) == '#') x = x.substring(0, 1) + "♯" + x.substring(2);
      if (out.length() > 0) out.append("→");
      out.append(x);
    }
    return out + "调";
  }
}

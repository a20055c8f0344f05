/*
 * Parses JSON text into plain Java values: objects become insertion-ordered LinkedHashMaps, arrays
 * become ArrayLists, true and false become Booleans, and null becomes a Java null. Parsing is
 * recursive descent over one shared cursor, pos, which readValue, the string readers and
 * skipWhitespace all advance, so one instance parses one text from its start. readValue reads a
 * single value and stops just past it. The flavor, fixed at construction, picks the branch of each
 * method.
 */
package unnamed;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.LinkedHashMap;

/*
 * 简单的递归下降 JSON 解析器。
 * <p>
 * mode 0：宽松版——所有控制字符都当空白，数字一律解析成 Double。
 * mode 1：严格版——只认空格、制表、回车、换行为空白，读越界报「截断」，
 *         不带小数点和指数的数字解析成 Long。
 */
public final class JsonParser {
  public final int flavor;
  public final String text;
  public int pos;

  public JsonParser(int flavor, String text) {
    this.flavor = flavor;
    switch (flavor) {
      /* 严格版跳过开头的 UTF-8 BOM */
      case 1:
        this.text = text;
        if (!text.startsWith("\uFEFF")) break;
        pos = 1;
        break;
      default:
        this.text = text;
        break;
    }
  }

  /**
   * Only the strict path reads through here; the lenient path's plain charAt calls throw
   * StringIndexOutOfBoundsException at the end instead.
   */
  public final char peekChar() {
    if (pos >= text.length()) throw new IllegalArgumentException("截断");
    return text.charAt(pos);
  }

  /**
   * Expects pos on the opening quote and leaves it just past the closing one. Escapes other than
   * n, t, r, b, f and u append the escaped character itself, so \" gives a quote and \\ gives a
   * backslash.
   */
  public final String readString() {
    if (text.charAt(pos++) != '"') throw new IllegalArgumentException("json");
    StringBuilder sb = new StringBuilder();
    while (true) {
      char c = text.charAt(pos++);
      if (c == '"') return sb.toString();
      if (c != '\\') { sb.append(c); continue; }
      char e = text.charAt(pos++);
      switch (e) {
        case 'n': sb.append('\n'); break;
        case 't': sb.append('\t'); break;
        case 'r': sb.append('\r'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u': {
          int code = Integer.parseInt(text.substring(pos, pos + 4), 16);
          sb.append((char) code);
          pos += 4;
          break;
        }
        default: sb.append(e); break;
      }
    }
  }

  public final String readStrictString() {
    if (peekChar() != '"') throw new IllegalArgumentException("\"");
    pos++;
    StringBuilder sb = new StringBuilder();
    while (true) {
      char c = peekChar();
      pos++;
      if (c == '"') return sb.toString();
      if (c != '\\') { sb.append(c); continue; }
      char e = peekChar();
      pos++;
      switch (e) {
        case 'n': sb.append('\n'); break;
        case 't': sb.append('\t'); break;
        case 'r': sb.append('\r'); break;
        case 'b': sb.append('\b'); break;
        case 'f': sb.append('\f'); break;
        case 'u': {
          int code = Integer.parseInt(text.substring(pos, pos + 4), 16);
          sb.append((char) code);
          pos += 4;
          break;
        }
        default: sb.append(e); break;
      }
    }
  }

  public final Serializable readValue() {
    switch (flavor) {
      case 1: {
        // In strict mode pos must already sit on the value's first character, because this branch
        // skips no leading whitespace; a space there falls through to the number scan and throws
        // 值.
        char c = peekChar();
        if (c == '{') {
          LinkedHashMap map = new LinkedHashMap<>();
          pos++;
          skipWhitespace();
          if (peekChar() == '}') {
            pos++;
            return map;
          }
          while (true) {
            skipWhitespace();
            String key = readStrictString();
            skipWhitespace();
            if (peekChar() != ':') throw new IllegalArgumentException(":");
            pos++;
            skipWhitespace();
            // A repeated key overwrites the earlier value but keeps the position the key first had
            // in the map.
            map.put(key, readValue());
            skipWhitespace();
            char next = peekChar();
            pos++;
            if (next == '}') break;
            // A trailing comma fails: after {"a":1, the loop expects a key, and readStrictString
            // throws at the closing brace.
            if (next != ',') throw new IllegalArgumentException(",");
          }
          return map;
        } else if (c == '[') {
          ArrayList list = new ArrayList<>();
          pos++;
          skipWhitespace();
          if (peekChar() == ']') {
            pos++;
            return list;
          }
          while (true) {
            skipWhitespace();
            list.add(readValue());
            skipWhitespace();
            char next = peekChar();
            pos++;
            if (next == ']') break;
            if (next != ',') throw new IllegalArgumentException(",");
          }
          return list;
        } else if (c == '"') {
          return readStrictString();
        } else if (text.startsWith("true", pos)) {
          pos += 4;
          return Boolean.TRUE;
        } else if (text.startsWith("false", pos)) {
          pos += 5;
          return Boolean.FALSE;
        } else if (text.startsWith("null", pos)) {
          pos += 4;
          return null;
        } else {
          int start = pos;
          while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
          if (start == pos) throw new IllegalArgumentException("值");
          String num = text.substring(start, pos);
          // For example, 42 becomes Long 42, and 4.2 or 1e3 becomes a Double. 99999999999999999999
          // overflows parseLong and comes back as Double 1.0E20. A scanned run that is not a
          // number, such as 1-2, makes parseDouble throw NumberFormatException.
          if (num.indexOf('.') < 0 && num.indexOf('e') < 0 && num.indexOf('E') < 0) {
            try {
              return Long.parseLong(num);
            } catch (NumberFormatException ignored) {
              /* 整数溢出时退回 double */
            }
          }
          return Double.parseDouble(num);
        }
      }
      default: {
        // The lenient branch skips whitespace itself, so it accepts leading whitespace at any
        // nesting level.
        skipWhitespace();
        if (pos >= text.length()) throw new IllegalArgumentException("json");
        char c = text.charAt(pos);
        if (c == '{') {
          pos++;
          LinkedHashMap map = new LinkedHashMap<>();
          skipWhitespace();
          if (text.charAt(pos) == '}') {
            pos++;
            return map;
          }
          char after;
          do {
            skipWhitespace();
            String key = readString();
            skipWhitespace();
            if (text.charAt(pos++) != ':') throw new IllegalArgumentException("json");
            map.put(key, readValue());
            skipWhitespace();
            // The separator is consumed before it is tested; anything other than a comma or a
            // closing brace ends the loop and throws.
            after = text.charAt(pos++);
            if (after == '}') return map;
          } while (after == ',');
          throw new IllegalArgumentException("json");
        } else if (c == '[') {
          pos++;
          ArrayList list = new ArrayList<>();
          skipWhitespace();
          if (text.charAt(pos) == ']') {
            pos++;
            return list;
          }
          char after;
          do {
            list.add(readValue());
            skipWhitespace();
            after = text.charAt(pos++);
            if (after == ']') return list;
          } while (after == ',');
          throw new IllegalArgumentException("json");
        } else if (c == '"') {
          return readString();
        } else if (text.startsWith("true", pos)) {
          pos += 4;
          return Boolean.TRUE;
        } else if (text.startsWith("false", pos)) {
          pos += 5;
          return Boolean.FALSE;
        } else if (text.startsWith("null", pos)) {
          pos += 4;
          return null;
        } else {
          int start = pos;
          while (pos < text.length() && "+-0123456789.eE".indexOf(text.charAt(pos)) >= 0) pos++;
          if (start == pos) throw new IllegalArgumentException("json");
          return Double.valueOf(text.substring(start, pos));
        }
      }
    }
  }

  public final void skipWhitespace() {
    switch (flavor) {
      case 1:
        while (pos < text.length() && " \t\r\n".indexOf(text.charAt(pos)) >= 0) pos++;
        break;
      default:
        while (pos < text.length()) {
          char c = text.charAt(pos);
          if (c > ' ') break;
          pos++;
        }
        break;
    }
  }
}

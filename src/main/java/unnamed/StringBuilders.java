/*
 * Appends path then name, returning the builder's entire contents.
 */
package unnamed;

public abstract class StringBuilders {
    public static String join(StringBuilder sb, String path, String name) {
        sb.append(path);
        sb.append(name);
        return sb.toString();
    }
}

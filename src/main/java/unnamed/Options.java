/*
 * Plain mutable holder for display flags and a scale factor, with no logic.
 */
package unnamed;

public final class Options {


    public boolean visible;
    public double scale;

    public boolean locked, expanded;
}

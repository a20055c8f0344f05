/*
 * Holds an int kind and two untyped objects, value and name, all fixed at construction.
 */
package unnamed;

public final class NamedValue {

    public final int kind;

    public final Object value;

    public final Object name;

    public NamedValue(Object value, Object name, int kind) {
        this.value = value;
        this.name = name;
        this.kind = kind;
    }

    /**
     * The arguments map as steps to kind, key to name and suffix to value, in a different order
     * from the other constructor.
     */
    public NamedValue(int steps, String key, String suffix) {
        this.kind = steps;
        this.name = key;
        this.value = suffix;
    }
}

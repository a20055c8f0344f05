/*
 * Bundles two lists with a flag marking them as modified.
 */
package unnamed;

import java.util.ArrayList;

public final class Buffers {
    public ArrayList indices;
    public ArrayList boxes;
    public boolean changed;
}

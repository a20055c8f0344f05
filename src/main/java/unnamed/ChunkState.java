/*
 * Holds an entry list, a count and a modified flag.
 */
package unnamed;

import java.util.ArrayList;

public final class ChunkState {
   public ArrayList entries;
   public int count;
   public boolean changed;
}

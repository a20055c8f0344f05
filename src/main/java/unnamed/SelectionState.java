/*
 * A mutable holder for a selection's bounds, bars, bar height and volta bars.
 */
package unnamed;

import java.util.HashSet;

public final class SelectionState {
  public int bottom;
  public int top;
  public int[] bars;
  public int barHeight;
  public boolean endBarline;
  public HashSet voltaBars;
}

package unnamed;

import java.util.HashSet;

/**
 * Plain mutable holder. Every field starts at zero, null or false.
 */
public final class SelectionState {
  public int anchorIndex;
  public int selectedIndex;
  public int[] selectedPositions;
  public int scrollOffset;
  public boolean dirty;
  public HashSet selectedNames;
}

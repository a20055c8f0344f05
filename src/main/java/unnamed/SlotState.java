package unnamed;

import java.util.ArrayList;

/**
 * Plain mutable holder. Fields start null or false.
 */
public final class SlotState {
    public SampleSeries owner;
    public ArrayList entries;
    public boolean dirty;
}

package unnamed;

import java.util.ArrayList;

/**
 * Plain mutable holder. Fields start null or false.
 */
public final class SlotState {
    public SampleSeries candidate;
    public ArrayList boxes;
    public boolean regular;
}

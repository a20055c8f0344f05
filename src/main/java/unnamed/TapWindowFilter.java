/*
 * Predicate for removeIf that matches tap times lying at least 3000 ms before the stored
 * timestamp; each element must be a Long.
 */
package unnamed;

import java.util.function.Predicate;

public final class TapWindowFilter implements Predicate {
    public final long timestamp;

    public TapWindowFilter(long timestamp) {
        this.timestamp = timestamp;
    }

    @Override
    public final boolean test(Object value) {
        long longValue = (Long) value;
        // Example: with timestamp 10000, a tap at 7000 is removed and a tap at 7001 is kept.
        return timestamp - longValue >= 3000L;
    }
}

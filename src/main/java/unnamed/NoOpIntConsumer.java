/*
 * Accepts any int and does nothing with it, wherever an IntConsumer is needed.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class NoOpIntConsumer implements IntConsumer {
    @Override
    public final void accept(int i) {
    }
}

/*
 * Runnable that steps a ClampedEditTextSync, held as an IntConsumer, by one: direction 0 sends −1
 * and any other direction sends +1.
 */
package unnamed;

import java.util.function.IntConsumer;

public final class StepRunnable4 implements Runnable{
    public final int direction;
    public final IntConsumer consumer;
    public StepRunnable4(ClampedEditTextSync consumer, int direction){
        this.direction=direction;
        this.consumer=consumer;
    }
    @Override public final void run(){switch(direction){case 0:consumer.accept(-1);break;default:consumer.accept(1);break;}}

}

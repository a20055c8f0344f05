package unnamed;

import java.util.concurrent.ThreadFactory;

/**
 * Builds daemon threads named "marks" at one below normal priority.
 */
public final class MarksThreadFactory implements ThreadFactory {
    @Override
    public final Thread newThread(Runnable task) {
        Thread t = new Thread(task, "marks");
        // As daemons, these threads do not keep the JVM alive on exit.
        t.setDaemon(true);
        t.setPriority(Thread.NORM_PRIORITY - 1);
        return t;
    }
}

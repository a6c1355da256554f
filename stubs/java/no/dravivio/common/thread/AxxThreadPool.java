/** Stand-in for the host platform's named thread pool. */
package no.dravivio.common.thread;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Runs tasks on its own daemon threads, which are created as needed and reused.
 */
public class AxxThreadPool {

    private final ExecutorService executor;

    /** Creates a pool whose threads are named after it. */
    public AxxThreadPool(final String name) {
        final AtomicInteger count = new AtomicInteger();
        executor = Executors.newCachedThreadPool(new ThreadFactory() {
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, name + "-" + count.incrementAndGet());
                t.setDaemon(true);
                return t;
            }
        });
    }

    /** Runs the task on a pool thread and returns at once. */
    public void invokeLater(Runnable task) {
        executor.execute(task);
    }
}

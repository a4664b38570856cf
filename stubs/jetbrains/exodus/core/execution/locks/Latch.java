// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution.locks;

import java.util.concurrent.Semaphore;
import java.util.concurrent.TimeUnit;

/**
 * Binary lock that any thread may release, not only the one that acquired it.
 */
public final class Latch {

    private final Semaphore semaphore = new Semaphore(1, true);

    private Latch() {
    }

    public static Latch create() {
        return new Latch();
    }

    public void acquire() throws InterruptedException {
        semaphore.acquire();
    }

    /**
     * Waits at most timeout ms; true if acquired.
     */
    public boolean acquire(final long timeout) throws InterruptedException {
        return semaphore.tryAcquire(timeout, TimeUnit.MILLISECONDS);
    }

    /**
     * Frees the latch; releasing a free latch does nothing.
     */
    public synchronized void release() {
        if (semaphore.availablePermits() == 0) {
            semaphore.release();
        }
    }
}

// Stand-in for the store's job-processing library: written from this project's callers.
package jetbrains.exodus.core.execution;

import jetbrains.exodus.core.execution.locks.Latch;

/**
 * Job that a waiting thread follows through JobProcessor.waitForLatchJob: the job calls release()
 * when its work is done.
 */
public abstract class LatchJob extends Job {

    private final Latch latch = Latch.create();

    protected LatchJob() {
    }

    void acquireLatch() throws InterruptedException {
        latch.acquire();
    }

    boolean acquireLatch(final long timeout) throws InterruptedException {
        return latch.acquire(timeout);
    }

    public void release() {
        latch.release();
    }
}

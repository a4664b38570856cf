// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.async;

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;

/** The store's shared pool of threads for jobs that read or write entities in the background. */
public class EntityStoreSharedAsyncProcessor extends MultiThreadDelegatingJobProcessor {
  private static final int THREAD_COUNT = Math.max(2, Runtime.getRuntime().availableProcessors());
  private static EntityStoreSharedAsyncProcessor instance;

  public EntityStoreSharedAsyncProcessor(int threadCount) {
    super("EntityStoreSharedAsyncProcessor", threadCount);
  }

  /** The shared processor, started on first use. */
  public static synchronized EntityStoreSharedAsyncProcessor getInstance() {
    if (instance == null || instance.isFinished()) {
      instance = new EntityStoreSharedAsyncProcessor(THREAD_COUNT);
      instance.start();
    }
    return instance;
  }

  /** Whether the current thread is one of the shared processor's. */
  public static boolean isDispatcherThread() {
    return getInstance().isCurrentThread();
  }
}

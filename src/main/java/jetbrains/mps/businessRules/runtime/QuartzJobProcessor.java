package jetbrains.mps.businessRules.runtime;

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;

/**
 * The job processor whose threads run the Quartz jobs handed over by
 * QuartzSharedAsyncProcessorThreadPool. There is one per JVM.
 */
public class QuartzJobProcessor extends MultiThreadDelegatingJobProcessor {
  private static final int THREAD_COUNT = 4;
  private static final QuartzJobProcessor INSTANCE = new QuartzJobProcessor();

  private QuartzJobProcessor() {
    super("QuartzJobProcessor", THREAD_COUNT);
  }

  public static QuartzJobProcessor get() {
    return INSTANCE;
  }
}

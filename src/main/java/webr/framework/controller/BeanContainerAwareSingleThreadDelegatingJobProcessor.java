/*
 * Runs jobs on one named thread taken from a shared pool. Around each job, it binds the bean
 * container captured at construction as that thread's local container and removes it when the job
 * is done.
 */
package webr.framework.controller;

import jetbrains.exodus.core.execution.DelegatingJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessor;
import jetbrains.exodus.core.execution.ThreadJobProcessorPool;

import org.jetbrains.annotations.NotNull;

public class BeanContainerAwareSingleThreadDelegatingJobProcessor extends DelegatingJobProcessor<ThreadJobProcessor> {

  /**
   * Read once while the processor is built, on the constructing thread, so jobs on the pooled
   * thread see that thread's container.
   */
  public final BeanContainer beanContainer = WebLocalScope.getContainer();

  public BeanContainerAwareSingleThreadDelegatingJobProcessor(@NotNull String key) {
    super(ThreadJobProcessorPool.getOrCreateJobProcessor(key));
  }

  @Override
  public void beforeProcessingJob() {
    WebLocalScope.setLocalBeanContainer(beanContainer);
  }

  @Override
  public void afterProcessingJob() {
    WebLocalScope.removeLocalBeanContainer();
  }

  @Override
  public boolean isCurrentThread() {
    // Answers for the pooled thread that actually runs the jobs.
    return this.delegate.isCurrentThread();
  }
}

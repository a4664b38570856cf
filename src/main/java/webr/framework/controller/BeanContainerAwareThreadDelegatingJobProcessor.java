/*
 * Same wrapping as the single-thread processor, but the jobs are spread over threadCount threads
 * under the given key. Each job binds the captured container before it runs and unbinds it
 * afterwards.
 */
package webr.framework.controller;

import jetbrains.exodus.core.execution.MultiThreadDelegatingJobProcessor;

import org.jetbrains.annotations.NotNull;

public class BeanContainerAwareThreadDelegatingJobProcessor extends MultiThreadDelegatingJobProcessor {

  public final BeanContainer beanContainer = WebLocalScope.getContainer();

  public BeanContainerAwareThreadDelegatingJobProcessor(@NotNull String key, int threadCount) {
    super(key, threadCount);
  }

  @Override
  public void beforeProcessingJob() {
    WebLocalScope.setLocalBeanContainer(beanContainer);
  }

  @Override
  public void afterProcessingJob() {
    WebLocalScope.removeLocalBeanContainer();
  }
}

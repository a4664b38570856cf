/*
 * A text index manager whose jobs run with a fixed bean container bound as the worker thread's
 * local container. The container is the one current on the thread that built the manager. It is
 * installed before each job and removed after it, so a later job on the same thread never inherits
 * it.
 */
package webr.framework.controller;

import jetbrains.exodus.core.execution.DecoratorJob;
import jetbrains.exodus.database.PersistentEntityStoreImpl;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.persistence.DataEnvironment;
import jetbrains.exodus.textindex.TextIndexMetaData;
import jetbrains.exodus.textindex.impl.TextIndexManagerImpl;

import org.jetbrains.annotations.NotNull;

public class BeanContainerAwareTextIndexManager extends TextIndexManagerImpl {
  /**
   * Captured once at construction, so every job uses this container whichever thread runs it.
   */
  public final BeanContainer beanContainer = WebLocalScope.getContainer();

  public BeanContainerAwareTextIndexManager(@NotNull DataEnvironment environment, @NotNull TextIndexMetaData metaData, @NotNull PersistentEntityStoreImpl store, @NotNull TransientEntityStore transientStore, @NotNull DecoratorJob transactionalDecoratorJob) throws Exception {
    super(environment, metaData, store, transientStore, transactionalDecoratorJob);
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

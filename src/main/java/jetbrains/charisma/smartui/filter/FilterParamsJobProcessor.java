/*
 * Names its single-thread delegating job processor after the `LazyLoadFilterParams` class plus the
 * persistent store location, so each store location gives a distinct name.
 */
package jetbrains.charisma.smartui.filter;

import jetbrains.exodus.database.TransientEntityStore;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class FilterParamsJobProcessor extends BeanContainerAwareSingleThreadDelegatingJobProcessor {
  public FilterParamsJobProcessor(TransientEntityStore persistentCloudStore) {
    super(LazyLoadFilterParams.class.getName() + persistentCloudStore.getPersistentStore().getLocation());
  }
}

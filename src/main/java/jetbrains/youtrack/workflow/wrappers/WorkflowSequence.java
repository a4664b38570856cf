package jetbrains.youtrack.workflow.wrappers;

/**
 * A sequence of values as a workflow script sees it; the elements come out wrapped.
 */
public interface WorkflowSequence extends Iterable {
  Object first();

  Object last();

  boolean isEmpty();

  boolean isNotEmpty();

  Object get(int index);

  boolean contains(Object o);
}

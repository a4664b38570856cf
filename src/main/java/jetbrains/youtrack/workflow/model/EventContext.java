package jetbrains.youtrack.workflow.model;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.workflow.wrappers.EntityWrapper;
import jetbrains.youtrack.workflow.wrappers.IssueWrapper;
import jetbrains.youtrack.workflow.wrappers.MutableIterableWrapper;

/**
 * What a rule runs on: one issue, seen through its wrapper. Sequences of named fields handed to a
 * script are collected here, and their additions and removals are written back by applyChanges.
 */
public class EventContext {
  private final Entity issueEntity;
  private IssueWrapper issue;
  private final List<MutableIterableWrapper> sequences = new ArrayList<MutableIterableWrapper>();

  public EventContext() {
    this(null);
  }

  public EventContext(Entity issue) {
    this.issueEntity = issue;
  }

  /**
   * True when there is no issue, e.g. for a rule run on no particular issue.
   */
  public boolean isEmpty() {
    return issueEntity == null;
  }

  public IssueWrapper getIssue() {
    if (issue == null && issueEntity != null) {
      issue = IssueWrapper.create(this, issueEntity);
    }
    return issue;
  }

  public Entity getIssueEntity() {
    return issueEntity;
  }

  public Iterable getIterableWrapper(String entityType, String fieldName, EntityWrapper owner, Iterable iterable) {
    MutableIterableWrapper wrapper = new MutableIterableWrapper(fieldName, owner, iterable);
    sequences.add(wrapper);
    return wrapper;
  }

  /**
   * Writes the changes made to the sequences handed out so far, then forgets them.
   */
  public void applyChanges() {
    List<MutableIterableWrapper> pending = new ArrayList<MutableIterableWrapper>(sequences);
    sequences.clear();
    for (MutableIterableWrapper wrapper : pending) {
      wrapper.applyChanges();
    }
  }
}

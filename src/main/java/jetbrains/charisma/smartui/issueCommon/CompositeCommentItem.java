/*
 * Groups four values that describe one comment in an issue's history: the comment entity, a time
 * as Long, an IssueHistoryItem for the change, and the updating entity. The named accessors map to
 * tuple slots 0 to 3. Each one-argument form passes its value to the matching slot method and
 * returns that method's result.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CompositeCommentItem extends MultiTuple._4<Entity, Long, IssueHistoryItem, Entity> {
  public CompositeCommentItem(){
    super();
  }

  public CompositeCommentItem(final Entity comment, final Long time, final IssueHistoryItem change, final Entity updater) {
    super(comment, time, change, updater);
  }

  public Entity comment(final Entity value) {
    return super._0(value);
  }

  public Long time(final Long value) {
    return super._1(value);
  }

  public IssueHistoryItem change(final IssueHistoryItem value) {
    return super._2(value);
  }

  public Entity updater(final Entity value) {
    return super._3(value);
  }

  public Entity comment() {
    return super._0();
  }

  public Long time() {
    return super._1();
  }

  public IssueHistoryItem change() {
    return super._2();
  }

  public Entity updater() {
    return super._3();
  }

  /**
   * Delegates to assign with another tuple of the same element types and casts the result back to
   * CompositeCommentItem.
   */
  public CompositeCommentItem assignFrom(final Tuples._4<Entity, Long, IssueHistoryItem, Entity> from) {
    return (CompositeCommentItem)super.assign(from);
  }

}

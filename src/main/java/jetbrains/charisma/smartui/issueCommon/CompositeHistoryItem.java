/*
 * Groups four values that describe one history entry: the change as a String, a time as Long, the
 * updating entity, and an Iterable of comment entities. The accessors name tuple slots 0 to 3.
 * Unlike CompositeCommentItem, the change here is plain text and the updater sits in slot 2.
 */
package jetbrains.charisma.smartui.issueCommon;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class CompositeHistoryItem extends MultiTuple._4<String, Long, Entity, Iterable<Entity>> {
  public CompositeHistoryItem(){
    super();
  }

  public CompositeHistoryItem(final String change, final Long time, final Entity updater, final Iterable<Entity> comments) {
    super(change, time, updater, comments);
  }

  public String change(final String value) {
    return super._0(value);
  }

  public Long time(final Long value) {
    return super._1(value);
  }

  public Entity updater(final Entity value) {
    return super._2(value);
  }

  public Iterable<Entity> comments(final Iterable<Entity> value) {
    return super._3(value);
  }

  public String change() {
    return super._0();
  }

  public Long time() {
    return super._1();
  }

  public Entity updater() {
    return super._2();
  }

  public Iterable<Entity> comments() {
    return super._3();
  }

  /**
   * Delegates to assign with another tuple of the same element types and casts the result back to
   * CompositeHistoryItem.
   */
  public CompositeHistoryItem assignFrom(final Tuples._4<String, Long, Entity, Iterable<Entity>> from) {
    return (CompositeHistoryItem)super.assign(from);
  }

}

/*
 * Pairs two issue entities as a typed two-element tuple, naming slot 0 previous and slot 1 next so
 * callers don't need positional accessors.
 */
package jetbrains.charisma.notification;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class IssueChange extends MultiTuple._2<Entity, Entity> {
  public IssueChange() {
    super();
  }
  public IssueChange(Entity previous, Entity next) {
    super(previous, next);
  }
  /**
   * The one-argument forms pass the value to tuple slot _0 or _1, while the no-argument forms read
   * those slots.
   */
  public Entity previous(Entity value) {
    return super._0(value);
  }
  public Entity next(Entity value) {
    return super._1(value);
  }
  public Entity previous() {
    return super._0();
  }
  public Entity next() {
    return super._1();
  }
  public IssueChange assignFrom(Tuples._2<Entity, Entity> from) {
    return (IssueChange)super.assign(from);
  }
}

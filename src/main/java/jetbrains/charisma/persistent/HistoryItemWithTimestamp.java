/*
 * Two-slot tuple that pairs a history item entity with a Long time and gives the generic slots _0
 * and _1 readable names. The one-argument methods pass the value to the slot setter and return
 * what the setter returns, and the no-argument methods read the slot.
 */
package jetbrains.charisma.persistent;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;

public class HistoryItemWithTimestamp extends MultiTuple._2<Entity, Long> {
  public HistoryItemWithTimestamp() {
    super();
  }

  public HistoryItemWithTimestamp(Entity historyItem, Long time) {
    super(historyItem, time);
  }

  public Entity historyItem(Entity value) {
    return super._0(value);
  }

  public Long time(Long value) {
    return super._1(value);
  }

  public Entity historyItem() {
    return super._0();
  }

  public Long time() {
    return super._1();
  }

  public HistoryItemWithTimestamp assignFrom(Tuples._2<Entity, Long> from) {
    return (HistoryItemWithTimestamp) super.assign(from);
  }
}

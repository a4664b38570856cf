/*
 * Supplies the facts for the scheduled "clean" rule on UserAgent entities. findFacts loads every
 * UserAgent and passes them through a filter whose accept returns false for each one. The fact
 * name "ua" is the key UserAgent_clean_Then reads to find the entity to remove.
 */
package jetbrains.charisma.maintenance;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class UserAgent_clean_OnScheduleWhen implements OnScheduleWhen {

  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;

  public UserAgent_clean_OnScheduleWhen(Rule r) {
    rule = r;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    Iterable iterable = Sequence.fromIterable(QueryOperations.queryGetAll("UserAgent"));

    iterable = Sequence.fromIterable(iterable).where(new IWhereFilter<Entity>() {
      public boolean accept(Entity it) {
        // no user agent is selected for removal
        return false;
      }
    });

    return iterable;

  }

  /**
   * Must match the key that UserAgent_clean_Then reads from its fact map.
   */
  public String getFactName() {
    return "ua";
  }

}

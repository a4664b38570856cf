/*
 * Supplies the schedule trigger for the commitLoggedUsersInfo rule: it reports its owning rule, a
 * fixed fact name and a one-element placeholder sequence as its facts.
 */
package jetbrains.charisma.main;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class mainRules_commitLoggedUsersInfo_OnScheduleWhen implements OnScheduleWhen {
  /**
   * Shared by all instances; it holds a single plain Object, so there is exactly one fact and it
   * carries no data.
   */
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());
  Rule rule;

  public mainRules_commitLoggedUsersInfo_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return this.rule;
  }

  public Iterable findFacts() {
    return ONE_FAKE_ELEMENT;
  }

  public String getFactName() {
    return "_NONAME_FACT_a0";
  }
}

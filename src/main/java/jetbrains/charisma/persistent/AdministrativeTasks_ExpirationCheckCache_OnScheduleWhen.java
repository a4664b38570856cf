/*
 * Trigger half of the ExpirationCheckCache rule. Its facts are one placeholder object rather than
 * stored entities.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class AdministrativeTasks_ExpirationCheckCache_OnScheduleWhen implements OnScheduleWhen {
  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;

  public AdministrativeTasks_ExpirationCheckCache_OnScheduleWhen(Rule rule) {
    this.rule = rule;
  }

  public Rule getRule() {
    return rule;
  }

  /**
   * Returns the same one-element sequence on every call, so the facts never depend on stored data.
   */
  public Iterable findFacts() {
    return ONE_FAKE_ELEMENT;
  }

  public String getFactName() {
    return "_NONAME_FACT_a2";
  }

}

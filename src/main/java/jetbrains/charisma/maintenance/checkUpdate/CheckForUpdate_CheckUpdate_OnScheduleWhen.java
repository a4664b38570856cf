/*
 * Gives the "CheckUpdate" rule exactly one placeholder fact each time facts are requested, so the
 * action has a single item to run for. The action never reads the fact or its name.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import jetbrains.mps.businessRules.runtime.OnScheduleWhen;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.internal.collections.runtime.Sequence;

public class CheckForUpdate_CheckUpdate_OnScheduleWhen implements OnScheduleWhen {

  private static Iterable ONE_FAKE_ELEMENT = Sequence.singleton(new Object());

  Rule rule;

  public CheckForUpdate_CheckUpdate_OnScheduleWhen(Rule r) {
    rule = r;
  }

  public Rule getRule() {
    return rule;
  }

  public Iterable findFacts() {
    return ONE_FAKE_ELEMENT;
  }

  public String getFactName() {
    return "_NONAME_FACT_a0";
  }

}

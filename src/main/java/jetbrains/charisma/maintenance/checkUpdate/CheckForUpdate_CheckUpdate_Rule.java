/*
 * Pairs the single-fact condition with the update-check action under the name "CheckUpdate". Both
 * parts are built at construction with this rule as their owner. The rule package is null until
 * setRulePackage assigns it.
 */
package jetbrains.charisma.maintenance.checkUpdate;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class CheckForUpdate_CheckUpdate_Rule implements Rule {

  When when = new CheckForUpdate_CheckUpdate_OnScheduleWhen(this);
  Then then = new CheckForUpdate_CheckUpdate_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "CheckUpdate";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(RulePackage rp) {
    this.rulePackage = rp;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }

}

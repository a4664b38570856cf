/*
 * Combines the scheduled UserAgent condition and its removal action into one rule named "clean".
 * Both parts are created with this rule as their owner when the rule is constructed. The rule
 * package stays null until setRulePackage is called.
 */
package jetbrains.charisma.maintenance;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class UserAgent_clean_Rule implements Rule {

  When when = new UserAgent_clean_OnScheduleWhen(this);
  Then then = new UserAgent_clean_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "clean";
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

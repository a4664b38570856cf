/*
 * Defines the commitLoggedUsersInfo rule by pairing the scheduled trigger with its action. Both
 * are built when the rule is constructed and receive this rule; the package stays null until
 * setRulePackage is called.
 */
package jetbrains.charisma.main;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class mainRules_commitLoggedUsersInfo_Rule implements Rule {
  When when = new mainRules_commitLoggedUsersInfo_OnScheduleWhen(this);
  Then then = new mainRules_commitLoggedUsersInfo_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "commitLoggedUsersInfo";
  }

  public RulePackage getRulePackage() {
    return this.rulePackage;
  }

  public void setRulePackage(RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public When getWhen() {
    return this.when;
  }

  public Then getThen() {
    return this.then;
  }
}

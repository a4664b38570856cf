/*
 * Bundles the addNewUser-flag condition and its log action under the rule name "userGroup". The
 * constructor creates both and passes itself, so they share this rule as their owner.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_userGroup_Rule implements Rule {

  When when;
  Then then;
  /**
   * Assigned only through setRulePackage, so it is null until then.
   */
  RulePackage rulePackage;

  public AdminAudit_userGroup_Rule() {
    this.when = new AdminAudit_userGroup_InstantWhen(this);
    this.then = new AdminAudit_userGroup_Then(this);
  }

  public String getName() {
    return "userGroup";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }

  public void setRulePackage(RulePackage rulePackage) {
    this.rulePackage = rulePackage;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
}

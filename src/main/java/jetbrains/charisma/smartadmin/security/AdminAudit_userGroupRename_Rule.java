/*
 * Ties the userGroupRename condition and its logging action into one named rule. Both parts are
 * built in the constructor and handed this rule, so each can return its owner from getRule.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_userGroupRename_Rule implements Rule {

  When when;
  Then then;
  /**
   * Stays null until setRulePackage is called, because the constructor leaves it unset.
   */
  RulePackage rulePackage;

  public AdminAudit_userGroupRename_Rule() {
    this.when = new AdminAudit_userGroupRename_InstantWhen(this);
    this.then = new AdminAudit_userGroupRename_Then(this);
  }

  public String getName() {
    return "userGroupRename";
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

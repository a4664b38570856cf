/*
 * Joins the password-change condition and its log action into the rule named "userPassword". Both
 * are constructed here with a reference back to this rule.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_userPassword_Rule implements Rule {

  When when;
  Then then;
  /**
   * Left null by the constructor; set only through setRulePackage.
   */
  RulePackage rulePackage;

  public AdminAudit_userPassword_Rule() {
    this.when = new AdminAudit_userPassword_InstantWhen(this);
    this.then = new AdminAudit_userPassword_Then(this);
  }

  public String getName() {
    return "userPassword";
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

/*
 * Ties the projectLeader condition and action into one rule. Both parts are built with this
 * instance so each can return it from getRule, while the owning package is assigned later through
 * setRulePackage.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_projectLeader_Rule implements Rule {
  When when = new AdminAudit_projectLeader_InstantWhen(this);
  Then then = new AdminAudit_projectLeader_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "projectLeader";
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

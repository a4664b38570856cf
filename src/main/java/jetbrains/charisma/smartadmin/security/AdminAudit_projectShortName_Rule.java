/*
 * Combines the projectShortName condition and action into one rule. Both are constructed with this
 * instance so getRule on either returns it, and the package is attached separately through
 * setRulePackage.
 */
package jetbrains.charisma.smartadmin.security;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdminAudit_projectShortName_Rule implements Rule {
  When when = new AdminAudit_projectShortName_InstantWhen(this);
  Then then = new AdminAudit_projectShortName_Then(this);
  RulePackage rulePackage;

  public String getName() {
    return "projectShortName";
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

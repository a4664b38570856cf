/*
 * Ties the newComment rule's condition and action together, each built with a reference back to
 * this rule, and holds the package the rule is registered in.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AutoWatch_newComment_Rule implements Rule {
  When when = new AutoWatch_newComment_InstantWhen(this);
  Then then = new AutoWatch_newComment_Then(this);
  /**
   * Stays null until setRulePackage is called.
   */
  RulePackage rulePackage;

  public String getName() {
    return "newComment";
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

/*
 * Wires the issueVote rule from AutoWatch_issueVote_InstantWhen and AutoWatch_issueVote_Then, and
 * passes itself to both so each can return it from getRule.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AutoWatch_issueVote_Rule implements Rule  {

  When when = new AutoWatch_issueVote_InstantWhen(this);
  Then then = new AutoWatch_issueVote_Then(this);
  /**
   * Stays null until setRulePackage is called.
   */
  RulePackage rulePackage;

  public AutoWatch_issueVote_Rule() {
  }

  public String getName() {
    return "issueVote";
  }

  public RulePackage getRulePackage() {
    return this.rulePackage;
  }

  public void setRulePackage(RulePackage pkg) {
    this.rulePackage = pkg;
  }

  public When getWhen() {
    return this.when;
  }

  public Then getThen() {
    return this.then;
  }

}

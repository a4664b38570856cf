/*
 * Binds the ExpirationCheckCache trigger and action into one rule named "ExpirationCheckCache".
 * Both parts are given this rule so they can return it from getRule. The package is set later
 * through setRulePackage.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_ExpirationCheckCache_Rule implements Rule {
  /**
   * Both parts are built during field initialisation, so they exist before the constructor body
   * runs.
   */
  When when = new AdministrativeTasks_ExpirationCheckCache_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_ExpirationCheckCache_Then(this);
  RulePackage rulePackage;

  public AdministrativeTasks_ExpirationCheckCache_Rule() {
  }

  public String getName() {
    return "ExpirationCheckCache";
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

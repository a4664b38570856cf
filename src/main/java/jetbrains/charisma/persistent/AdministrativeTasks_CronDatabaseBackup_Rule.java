/*
 * Binds the CronDatabaseBackup trigger and action into one rule. Each half is created with this
 * rule so it can return it from getRule. The package is assigned afterwards through
 * setRulePackage.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_CronDatabaseBackup_Rule implements Rule {
  /**
   * Both parts are built during field initialisation, so they exist before the constructor body
   * runs.
   */
  When when = new AdministrativeTasks_CronDatabaseBackup_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_CronDatabaseBackup_Then(this);
  /**
   * Null until setRulePackage is called.
   */
  RulePackage rulePackage;

  public AdministrativeTasks_CronDatabaseBackup_Rule() {
  }

  public String getName() {
    return "CronDatabaseBackup";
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

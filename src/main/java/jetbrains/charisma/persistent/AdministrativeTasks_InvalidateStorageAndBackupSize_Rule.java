/*
 * Declares the scheduled rule named InvalidateStorageAndBackupSize. It pairs an on-schedule
 * trigger with the action in AdministrativeTasks_InvalidateStorageAndBackupSize_Then, and each of
 * them receives this rule when the fields are initialised.
 */
package jetbrains.charisma.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class AdministrativeTasks_InvalidateStorageAndBackupSize_Rule implements Rule  {

  When when = new AdministrativeTasks_InvalidateStorageAndBackupSize_OnScheduleWhen(this);
  Then then = new AdministrativeTasks_InvalidateStorageAndBackupSize_Then(this);
  /**
   * Stays null until whoever registers the rule calls setRulePackage; getRulePackage returns
   * whatever was last set.
   */
  RulePackage rulePackage;

  public AdministrativeTasks_InvalidateStorageAndBackupSize_Rule() {
  }

  public String getName() {
    return "InvalidateStorageAndBackupSize";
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

/*
 * Rule named fetchEmailsFromMailbox that joins its When, which lists all mailboxes, with its Then,
 * which processes one mailbox; both parts receive this rule so they can return it from getRule.
 */
package jetbrains.youtrack.mailbox.persistent;

import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.RulePackage;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.When;

public class MailboxIntegration_fetchEmailsFromMailbox_Rule implements Rule {
  When when = new MailboxIntegration_fetchEmailsFromMailbox_OnScheduleWhen(this);
  Then then = new MailboxIntegration_fetchEmailsFromMailbox_Then(this);

  /**
   * Null until the rule runtime calls setRulePackage.
   */
  RulePackage rulePackage;


  public MailboxIntegration_fetchEmailsFromMailbox_Rule() {
  }

  public String getName() {
    return "fetchEmailsFromMailbox";
  }

  public RulePackage getRulePackage() {
    return rulePackage;
  }


  public void setRulePackage(RulePackage pack) {
    this.rulePackage = pack;
  }

  public When getWhen() {
    return when;
  }

  public Then getThen() {
    return then;
  }
}

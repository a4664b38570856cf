/*
 * Supplies the cron expression for the scheduled fetchEmailsFromMailbox rule, read from the
 * mailboxSettings bean through getOrCreateCronExpression, so a blank setting is filled with the
 * default before it is returned.
 */
package jetbrains.youtrack.mailbox.persistent;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MailboxIntegration_fetchEmailsFromMailbox_CustomScheduleLiteralImpl extends CustomScheduleLiteral {
  /**
   * Evaluated on every getCronExpression call and never cached, so the current stored setting is
   * used each time a schedule is built.
   */
  private static _FunctionTypes._return_P0_E0<? extends String> CRON_EXPRESSION_CALCULATOR = new _FunctionTypes._return_P0_E0<String>() {
    public String invoke() {
      return ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("mailboxSettings")), "MailboxSettings")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("mailboxSettings")));
    }
  };

  public String getCronExpression() {
    return CRON_EXPRESSION_CALCULATOR.invoke();
  }


}

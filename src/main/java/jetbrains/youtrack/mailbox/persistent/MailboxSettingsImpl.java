/*
 * Keeps the fetch schedule in the cronExpression field of a MailboxSettings entity.
 * getOrCreateCronExpression stores a default in its own session when the field is empty, and
 * setCronExpression saves a new value, commits it at once, writes a security log entry and then
 * asks the schedule bean to reschedule.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class MailboxSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "MailboxSettings";


  public MailboxSettingsImpl() {
    super();
  }

  /**
   * Registers this object as the handler for MailboxSettings, which constructor() and
   * DnqUtils.getPersistentClassInstance lookups depend on.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String entityType) {
    Entity mailboxSettings = super._constructor(entityType);
    return mailboxSettings;
  }

  public String getOrCreateCronExpression(Entity mailboxSettings) {
    String result = PrimitiveAssociationSemantics.get(mailboxSettings, "cronExpression", String.class, null);
    if (StringUtils.isEmpty(result)) {
      // The caller's session is suspended so the default is committed in a separate session; it is
      // resumed in the outer finally.
      final jetbrains.exodus.database.TransientStoreSession session0 = DnqUtils.getCurrentTransientSession();
      if (session0 != null) {
        TransientStoreUtil.suspend(session0);
      }
      try {
        final jetbrains.exodus.database.TransientStoreSession session = DnqUtils.beginTransientSession("getOrCreateCronExpression_0", false);
        try {
          // Quartz-style cron that fires at second 0, minute 0 of every hour.
          result = "0 0 * * * ?";
          PrimitiveAssociationSemantics.set(mailboxSettings, "cronExpression", result, String.class);
        } catch (Throwable t) {
          TransientStoreUtil.abort(t, session);
          throw new RuntimeException("Actual throws is inside about.");
        } finally {
          TransientStoreUtil.commit(session);
        }
      } finally {
        if (session0 != null) {
          DnqUtils.resumeTransientSession(session0);
        }
      }
    }
    return result;
  }

  public void setCronExpression(String cronExpression, Entity mailboxSettings) {
    PrimitiveAssociationSemantics.set(mailboxSettings, "cronExpression", cronExpression, String.class);
    // Requires a current session; the intermediate commit stores the new value before the schedule
    // is rebuilt.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    SecurityLog.info("Mailbox cron expression changed to: " + cronExpression);
    rescheduleMailbox(mailboxSettings);
  }

  /**
   * Asks the MailboxIntegration_fetchEmailsFromMailbox_CustomSchedule bean to rebuild its schedule
   * from the current cron expression.
   */
  public void rescheduleMailbox(Entity mailboxSettings) {
    ((CustomScheduleLiteral) ServiceLocator.getBean("MailboxIntegration_fetchEmailsFromMailbox_CustomSchedule")).reschedule();
  }

  /**
   * Creates a new MailboxSettings entity through the registered instance.
   */
  public static Entity constructor() {
    return ((MailboxSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }
}

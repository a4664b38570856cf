package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.text.ParseException;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.quartz.CronExpression;

/**
 * Persistent class for the "TeamcityServerSettings" entity: whether the CI integration is on, and
 * the cron expression of how often the CI servers are asked for new builds and changes.
 */
public class TeamcityServerSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "TeamcityServerSettings";
  /**
   * Every hour, as the settings page says (seconds-first cron fields).
   */
  public static final String DEFAULT_CRON_EXPRESSION = "0 0 * * * ?";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The stored expression; the default is stored first when there is none.
   */
  public String getOrCreateCronExpression(Entity entity) {
    String result = (String) PrimitiveAssociationSemantics.get(entity, "cronExpression", String.class, null);
    if (StringUtils.isEmpty(result)) {
      result = DEFAULT_CRON_EXPRESSION;
      PrimitiveAssociationSemantics.set(entity, "cronExpression", result, String.class);
    }
    return result;
  }

  /**
   * Stores a valid cron expression and reschedules the sync on it (committed first, as the schedule
   * reads it in a session of its own); an invalid one is refused with the parser's message.
   */
  public void setCronExpression(String expression, Entity entity) {
    try {
      new CronExpression(expression);
    } catch (ParseException e) {
      throw new IllegalArgumentException(e.getMessage(), e);
    }
    PrimitiveAssociationSemantics.set(entity, "cronExpression", expression, String.class);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
    ((CustomScheduleLiteral) ServiceLocator.getBean("TeamcityIntegration_syncBuildConfMappings_CustomSchedule")).reschedule();
  }
}

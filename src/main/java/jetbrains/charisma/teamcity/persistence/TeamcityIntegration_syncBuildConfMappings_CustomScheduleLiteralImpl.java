package jetbrains.charisma.teamcity.persistence;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.cron.CustomScheduleLiteral;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Computes the sync schedule from the teamcityServerSettings bean on every call, so a reschedule
 * picks up a changed expression.
 */
public class TeamcityIntegration_syncBuildConfMappings_CustomScheduleLiteralImpl extends CustomScheduleLiteral {
  public String getCronExpression() {
    // Stores and returns the default expression if none is set.
    return ((TeamcityServerSettingsImpl) DnqUtils.getPersistentClassInstance(((Entity) ServiceLocator.getBean("teamcityServerSettings")), "TeamcityServerSettings")).getOrCreateCronExpression(((Entity) ServiceLocator.getBean("teamcityServerSettings")));
  }
}

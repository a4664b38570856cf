/*
 * Shows the user tab only when the boolean "enabled" property of the entity registered as the
 * "teamcityServerSettings" bean is true.
 */
package jetbrains.charisma.teamcity.ui;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.UserTab;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class TeamcityUserTab extends UserTab {
  @Override
  public boolean showTab() {
    final Entity settings = (Entity) ServiceLocator.getBean("teamcityServerSettings");
    return (Boolean) PrimitiveAssociationSemantics.get(settings, "enabled", Boolean.class, null);
  }
}

/*
 * Puts each project's short name into the same PROJECT keyword tree as the full-name installer, so
 * both keys can resolve to one project.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class ProjectShortNameKeyWordInstaller extends OptionKeyInstaller<Entity> {

  public ProjectShortNameKeyWordInstaller() {
    super("PROJECT", false);
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("Project", this);
  }

  @Override
  protected String getOption(Entity entity) {
    // No fallback here: an unset short name yields null.
    return (String) PrimitiveAssociationSemantics.get(entity, "shortName", String.class, null);
  }

  @Override
  protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
    // The true flag marks the filter as built from the short name, unlike the full-name installer.
    return new ProjectFilterCreator(entity, matchingStart, true);
  }
}

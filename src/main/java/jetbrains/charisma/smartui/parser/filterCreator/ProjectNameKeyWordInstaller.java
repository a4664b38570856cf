/*
 * Puts each project's full name into the PROJECT keyword tree, listening for Project entity events
 * and creating a ProjectFilterCreator with its last flag false.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class ProjectNameKeyWordInstaller extends OptionKeyInstaller<Entity> {
  public ProjectNameKeyWordInstaller() {
    super("PROJECT", false);
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("Project", this);
  }

  @Override
  protected String getOption(Entity entity) {
    // An unset name falls back to "<undefined>" instead of null.
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, "<undefined>");
  }

  @Override
  protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
    return new ProjectFilterCreator(entity, matchingStart, false);
  }
}

package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

/**
 * Keeps saved-query names in the SAVED_QUERY keyword tree by listening for SavedQuery entity
 * events. The inherited word splitting turns each name into keys, each mapped to a
 * SavedQueryFilterCreator for that query.
 */
public class SavedQueryKeyWordInstaller extends SpaceSeparatedInstaller<Entity> {
  public SavedQueryKeyWordInstaller() {
    super("SAVED_QUERY", false);
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("SavedQuery", this);
  }

  @Override
  protected String getOption(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  @Override
  protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
    return new SavedQueryFilterCreator(entity, matchingStart);
  }
}

/*
 * Maintains the TAG keyword tree from IssueTag entity events, splitting each tag name into words
 * mapped to a TagFilterCreator. Additions and removals go through only for explicit tags, which
 * matches installKeyWords adding implicit tags by name rather than by entity.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class TagKeyWordInstaller extends SpaceSeparatedInstaller<Entity> {

  public TagKeyWordInstaller() {
    super("TAG", false);
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("IssueTag", this);
  }

  @Override
  protected String getOption(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "name", String.class, null);
  }

  @Override
  protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
    return new TagFilterCreator(entity, matchingStart);
  }

  @Override
  public void addedAsync(Entity added) {
    // Implicit tags are skipped, so their name-based keys are not also added for each tag entity.
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(added, "IssueTag")).isExplicit(added)) {
      super.addedAsync(added);
    }
  }

  @Override
  protected void remove(Entity removed) {
    // Same explicit-only rule as for additions, so removing an implicit tag leaves its name-based
    // keys in place.
    if (((IssueTagImpl) DnqUtils.getPersistentClassInstance(removed, "IssueTag")).isExplicit(removed)) {
      super.remove(removed);
    }
  }
}

/*
 * Keeps the EMPTY_CUSTOM_FIELD keywords in step with ProjectCustomField entities. A keyword is
 * made from the null-value text, and only for fields that can be empty.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;

public class EmptyCustomFieldKeyWordInstaller extends SpaceSeparatedInstaller<Entity> {
  public EmptyCustomFieldKeyWordInstaller() {
    // Keywords are singular and stored under the EMPTY_CUSTOM_FIELD tree key.
    super("EMPTY_CUSTOM_FIELD", false);
  }

  @Override
  public void listen() {
    EventsMultiplexer.getInstance().addListener("ProjectCustomField", this);
  }

  @Override
  protected void add(Entity entity) {
    // A field that cannot be empty never gets a keyword. remove applies the same test, so it
    // removes only what add inserted.
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)) {
      super.add(entity);
    }
  }

  @Override
  protected boolean requiresUpdate(Entity old, Entity current) {
    // A change to canBeEmpty also forces a remove-then-add, so the field's keyword is added or
    // dropped to match.
    return super.requiresUpdate(old, current) || (Boolean) PrimitiveAssociationSemantics.get(old, "canBeEmpty", Boolean.class, null)
        != (Boolean) PrimitiveAssociationSemantics.get(current, "canBeEmpty", Boolean.class, null);
  }

  @Override
  protected void remove(Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "canBeEmpty", Boolean.class, null)) {
      super.remove(entity);
    }
  }

  @Override
  protected String getOption(Entity entity) {
    return (String) PrimitiveAssociationSemantics.get(entity, "nullValueText", String.class, null);
  }

  @Override
  protected BaseIssueFilterCreator<Entity> createFilter(Entity entity, int matchingStart) {
    return new EmptyCustomFieldFilterCreator(entity, matchingStart);
  }
}

/*
 * Renders user group values of a custom field by name and sorts them by name, with the null-value
 * text and empty flag handled by the base renderer.
 */
package jetbrains.charisma.customfields.complex.group;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

public class GroupFieldValueRenderer extends DefaultFieldValueRenderer<Entity> {

  public GroupFieldValueRenderer(String nullValueText, boolean canBeEmpty) {
    super(nullValueText, canBeEmpty);
  }


  protected String renderValue(Entity value, DetalizationLevel level) {
    // A group with no name is shown as "All Users".
    return (String) PrimitiveAssociationSemantics.get(value, "name", String.class, "All Users");
  }


  protected Iterable<Entity> sort(Iterable<Entity> values) {
    // Sorts by the "name" property in ascending order.
    return QueryOperations.<Entity>query(values, "UserGroup", new SortByProperty(null, "name", true));
  }

}

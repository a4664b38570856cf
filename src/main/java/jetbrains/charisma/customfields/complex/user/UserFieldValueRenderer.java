/*
 * Renders user values of a custom field as text and sorts them for display. The base renderer
 * receives the text shown when there is no value and whether several values are displayed.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.plugins.DefaultFieldValueRenderer;
import jetbrains.charisma.plugins.DetalizationLevel;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;

import org.apache.commons.lang.StringUtils;

public class UserFieldValueRenderer extends DefaultFieldValueRenderer<Entity> {
  public UserFieldValueRenderer(String nullValueText, boolean multiple) {
    super(nullValueText, multiple);
  }

  @Override
  protected String renderValue(Entity value, DetalizationLevel detalizationLevel) {
    // At the FULL level the full name is shown, falling back to the login when the full name is
    // null or empty. For example, fullName "" and login "jdoe" render as "jdoe". Every other level
    // shows the login, and a user without one shows "<no user>".
    switch (detalizationLevel) {
      case FULL:
        return StringUtils.isEmpty((String) PrimitiveAssociationSemantics.get(value, "fullName", String.class, null)) ? (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>") : (String) PrimitiveAssociationSemantics.get(value, "fullName", String.class, null);
      default:
        return (String) PrimitiveAssociationSemantics.get(value, "login", String.class, "<no user>");
    }
  }

  @Override
  protected Iterable<Entity> sort(Iterable<Entity> selectedValues) {
    // Orders the selected users by their login property through a User query, passing true to
    // SortByProperty.
    return QueryOperations.query(selectedValues, "User", new SortByProperty(null, "login", true));
  }
}

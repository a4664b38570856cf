/*
 * Wraps one issue's single-user field: the value is read and written through the base wrapper, and
 * the choices are the users of the bundle the field points to. usersOf is also used by
 * MultiUserFieldWrapper, so both wrappers offer the same choices.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * One user of an issue's user field; the choices are the users of the field's users bundle.
 */
public class SingleUserFieldWrapper extends ComplexCustomFieldWrapper<Entity, Entity> {
  public SingleUserFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    return usersOf(field);
  }

  /**
   * A field with no bundle gives an empty list rather than null, so callers can iterate without a
   * check.
   */
  static Iterable<Entity> usersOf(Entity field) {
    Entity bundle = AssociationSemantics.getToOne(field, "bundle");
    if (EntityOperations.equals(bundle, null)) {
      return new ArrayList<Entity>();
    }
    return ((UsersBundleImpl) DnqUtils.getPersistentClassInstance(bundle, "UsersBundle")).getUsers(bundle);
  }

  @Override
  public Entity getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Entity value) {
    setFieldValue(value);
  }

  /**
   * The logged-in user is one of the choices.
   */
  public boolean containsLoggedUser() {
    // False when the field has no bundle, because the choices are then empty.
    return QueryOperations.contains(getPossibleValues(), CurrentUserResidence.getResident());
  }
}

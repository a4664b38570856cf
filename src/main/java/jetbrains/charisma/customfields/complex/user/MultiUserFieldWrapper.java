package jetbrains.charisma.customfields.complex.user;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

/**
 * The users of an issue's multi-user field; the choices are the users of the field's bundle.
 */
public class MultiUserFieldWrapper extends ComplexCustomFieldWrapper<Entity, Iterable<Entity>> {
  public MultiUserFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    return SingleUserFieldWrapper.usersOf(field);
  }

  @Override
  public Iterable<Entity> getValue() {
    return getFieldValue();
  }

  /**
   * An empty choice clears the field; the same users in another order change nothing.
   */
  @Override
  public void setValue(Iterable<Entity> value) {
    if (value == null || QueryOperations.isEmpty(value)) {
      setFieldValue(null);
      return;
    }
    Iterable<Entity> current = getFieldValue();
    if (current == null || !QueryOperations.isEmpty(QueryOperations.exclude(current, value)) || QueryOperations.getSize(value) != QueryOperations.getSize(current)) {
      setFieldValue(value);
    }
  }
}

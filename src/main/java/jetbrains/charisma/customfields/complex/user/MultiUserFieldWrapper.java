package jetbrains.charisma.customfields.complex.user;

import java.util.Collections;
import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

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

  /**
   * A single-user field (this is its mobile editor too) holds one user: it is read as a list of one.
   */
  @Override
  public Iterable<Entity> getValue() {
    Object value = getFieldValue();
    return value instanceof Entity ? Collections.singletonList((Entity) value) : (Iterable<Entity>) value;
  }

  private boolean isSingle() {
    return !((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getPrototype(), "CustomFieldPrototype")).getType(getPrototype()).isMultiValue();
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
    if (isSingle()) {
      setFieldValue(QueryOperations.getFirst(value));
      return;
    }
    Iterable<Entity> current = getValue();
    if (current == null || !QueryOperations.isEmpty(QueryOperations.exclude(current, value)) || QueryOperations.getSize(value) != QueryOperations.getSize(current)) {
      setFieldValue(value);
    }
  }
}

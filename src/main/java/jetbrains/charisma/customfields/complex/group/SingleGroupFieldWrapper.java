/*
 * Exposes one issue's single group field, offering every UserGroup as a possible value and reading
 * or writing through ComplexCustomFieldWrapper's field accessors.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class SingleGroupFieldWrapper extends ComplexCustomFieldWrapper<Entity, Entity> {
  public SingleGroupFieldWrapper(Entity issue, Entity field) {
    super(issue, field);
  }

  @Override
  public Iterable<Entity> getPossibleValues() {
    return QueryOperations.queryGetAll("UserGroup");
  }

  @Override
  public Entity getValue() {
    return getFieldValue();
  }

  @Override
  public void setValue(Entity value) {
    setFieldValue(value);
  }
}

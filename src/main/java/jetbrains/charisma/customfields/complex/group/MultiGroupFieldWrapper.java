/*
 * Wraps one issue's group-set field value for editing. It offers every user group as a choice and
 * writes a new set only when it differs from the stored one.
 */
package jetbrains.charisma.customfields.complex.group;

import jetbrains.charisma.customfields.complex.common.ComplexCustomFieldWrapper;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MultiGroupFieldWrapper extends ComplexCustomFieldWrapper<Entity, Iterable<Entity>> {
  public MultiGroupFieldWrapper(Entity i, Entity field) {
    super(i, field);
  }

  public Iterable<Entity> getPossibleValues() {
    return QueryOperations.<Entity>queryGetAll("UserGroup");
  }

  public Iterable<Entity> getValue() {
    return (Iterable<Entity>) this.getFieldValue();
  }

  public void setValue(Iterable<Entity> value) {
    // An empty selection clears the field by writing null instead of an empty set.
    if (QueryOperations.isEmpty(value)) {
      setFieldValue(null);
    } else {
      Iterable<Entity> userGroups = (Iterable<Entity>) this.getFieldValue();
      // The value is written when some current group is missing from the new set, or when the
      // sizes differ. With current {A} and new {A,B} the exclusion is empty but the sizes differ,
      // so it is written, while an identical set causes no write.
      if (!(QueryOperations.isEmpty(QueryOperations.exclude(userGroups, value))) || QueryOperations.getSize(value) != QueryOperations.getSize(userGroups)) {
        setFieldValue(value);
      }
    }
  }
}

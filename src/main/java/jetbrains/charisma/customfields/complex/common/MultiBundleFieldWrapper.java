/*
 * Wraps one issue's multi-valued bundle field, offering the sorted values of the field's bundle as
 * choices and writing a new set only when it differs from the stored one.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MultiBundleFieldWrapper<T extends Entity> extends ComplexCustomFieldWrapper<Entity, Iterable<T>> {
  public MultiBundleFieldWrapper(Entity i, Entity c) {
    super(i, c);
  }

  public Iterable<Entity> getPossibleValues() {
    return ((FieldBundleImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(field, "bundle"), "FieldBundle")).getSorted(AssociationSemantics.getToOne(field, "bundle"));
  }

  public Entity getProjectCustomField() {
    return super.getProjectCustomField();
  }

  public Iterable<T> getValue() {
    return (Iterable) getFieldValue();
  }

  public void setValue(Iterable<T> value) {
    Iterable<Entity> valueSeq = (Iterable<Entity>) (Iterable) value;
    // An empty selection is stored as null rather than as an empty collection.
    if (QueryOperations.isEmpty(valueSeq)) {
      setFieldValue(null);
    } else {
      Iterable<Entity> fieldValueSeq = (Iterable) getFieldValue();
      // Writes only on change: with {A,B} stored, {B,A} leaves nothing to exclude and has equal
      // size, so nothing is written, while {A,B,C} differs in size and is written.
      if (!(QueryOperations.isEmpty(QueryOperations.exclude(fieldValueSeq, valueSeq))) || (QueryOperations.getSize(valueSeq) != QueryOperations.getSize(fieldValueSeq))) {
        setFieldValue(value);
      }
    }
  }

  public Iterable<Entity> getFakeValue() {
    return (Iterable) getFieldValue();
  }

  /**
   * The fake value goes through the same setValue rule.
   */
  public void setFakeValue(Iterable<Entity> value) {
    setValue((Iterable<T>) (Iterable) value);
  }
}

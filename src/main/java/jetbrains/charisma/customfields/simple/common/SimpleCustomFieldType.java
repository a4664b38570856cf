/*
 * Stores one comparable value per issue as a primitive property on the issue entity. The property
 * name is the prototype's id, looked up through the persistent class registered as
 * "CustomFieldPrototype". setValue, getValue and both filters read or write that same property.
 * setValues and getValues adapt the multi-value API to at most one value. Project-level fields are
 * built by the SimpleProjectCustomFieldImpl factory.
 */
package jetbrains.charisma.customfields.simple.common;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyRange;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public abstract class SimpleCustomFieldType<V extends Comparable> extends CustomFieldType<Entity, V> {
  protected Entity createProjectCustomField(final Entity project, final Entity prototype) {
    // The factory builds a "SimpleProjectCustomField" entity that links the project to the
    // prototype.
    return SimpleProjectCustomFieldImpl.constructor(project, prototype);
  }

  protected AloneCustomField createAloneCustomField() {
    // Returns null, so this field type provides no standalone keyword.
    return null;
  }

  public boolean permitsDefaultValue() {
    // Matches SimpleProjectCustomFieldImpl, which throws when default values are set.
    return false;
  }

  public void setValue(Entity issue, Entity prototype, V value) {
    // The property key is the prototype's id. getValue, filterIssues and rangeFilterIssues derive
    // the key the same way, so a change here must be made in all of them.
    PrimitiveAssociationSemantics.set(issue, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), value);
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first element is used and any further elements are ignored.
    V value = (V) Sequence.fromIterable(values).first();
    setValue(issue, prototype, value);
  }

  public int compare(Object val1, Object val2) {
    // Uses the values' natural ordering, so val1 must be non-null and Comparable.
    return ((Comparable) val1).compareTo(val2);
  }

  public V getValue(Entity issue, Entity prototype) {
    // Reads the property written by setValue and falls back to null when it is unset.
    return (V) PrimitiveAssociationSemantics.get(issue, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), null);
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    V value = getValue(issue, prototype);
    // An unset field gives an empty sequence rather than one holding null, so callers always see
    // zero or one element.
    if (value != null) {
      return Sequence.singleton(value);
    }
    return Sequence.fromIterable(Collections.<Object>emptyList());
  }

  public boolean isMultiValue() {
    return false;
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, V value) {
    // Keeps only issues whose property equals value.
    return QueryOperations.query(issues, "Issue", new PropertyEqual(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), value));
  }

  public Iterable<Entity> rangeFilterIssues(Iterable<Entity> issues, final Entity prototype, @NotNull V left, @NotNull V right) {
    // Keeps issues whose property lies between left and right; both bounds are required to be
    // non-null.
    return QueryOperations.query(issues, "Issue", new PropertyRange(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype), left, right));
  }
}

/*
 * Stores a single-valued bundle custom field as a to-one link from an issue, named by the
 * prototype's id as resolved through CustomFieldPrototypeImpl. Reading, writing, filtering and
 * distinct-value selection all go through that same id, and registerAssociation declares the link
 * in the model metadata when it is not already known.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import java.util.Collections;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class SingleBundleFieldType<T extends Entity> extends BundleCustomFieldType<T> {

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, T value) {
    return filterIssuesByValue(issues, prototype, value);
  }

  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    // Distinct values are taken over the association named by the prototype id across the given
    // issues.
    return QueryOperations.selectDistinct(issues,((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    T value = this.getValue(issue, prototype);
    // A null value yields an empty sequence and any other value a one-element sequence, so callers
    // can treat single and multi-valued fields alike.
    return (EntityOperations.equals(value, null) ? Sequence.<Object>fromIterable(Collections.<Object>emptyList()) : Sequence.<Object>singleton(value));
  }

  public T getValue(Entity issue, Entity prototype) {
    return (T) AssociationSemantics.getToOne(issue, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    // Only the first element of values is stored; any further elements are ignored.
    this.setValue(issue, prototype, (T) Sequence.fromIterable(values).first());
  }

  public void setValue(Entity issue, Entity prototype, T value) {
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // The same id names both ends of the link, so the value written here is the one getValue reads
    // back.
    UndirectedAssociationSemantics.setManyToOne(value, id, id, issue);
  }

  public boolean isMultiValue() {
    return false;
  }

  public SingleBundleFieldWrapper<T> getFieldWrapper(Entity i, Entity field) {
    return new SingleBundleFieldWrapper<T>(i, field);
  }
  protected void registerAssociation(Entity prototype,String clazz) {
    ModelMetaData metaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // The metadata is changed only when no Issue association with this id exists for clazz, so
    // repeated calls for one prototype add nothing. The association is undirected, with 0..1
    // cardinality on the first end and 0..n on the second.
    if (!(((ModelMetaDataImpl) metaData).hasAssociation("Issue", clazz, id))) {
      metaData.addAssociation("Issue", clazz, AssociationType.Undirected, id, AssociationEndCardinality._0_1, false, true, false, true, id, AssociationEndCardinality._0_n, false, false, false, false);
    }
  }

}

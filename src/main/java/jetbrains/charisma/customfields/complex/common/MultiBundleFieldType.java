/*
 * Base for custom field types whose value is a set of entities linked to an issue through an
 * undirected many-to-many association named by the prototype's id. Reads and writes go straight to
 * that association, and filtering builds one issue query per value and unions them.
 * registerAssociation declares the association in the model metadata when it is missing.
 * Subclasses fix the entity type T and pass the target class.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;

import java.util.Iterator;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.exodus.database.AssociationEndCardinality;
import jetbrains.exodus.database.AssociationType;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public abstract class MultiBundleFieldType<T extends Entity> extends BundleCustomFieldType<Iterable<T>> {
  public MultiBundleFieldWrapper<T> getFieldWrapper(Entity i, Entity field) {
    return new MultiBundleFieldWrapper<T>(i, field);
  }

  public Iterable<T> getValue(Entity issue, Entity prototype) {
    // The association name is the prototype's id, so each prototype gets its own link from the
    // issue.
    return (Iterable<T>) AssociationSemantics.getToMany(issue, (((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype)));
  }

  public Iterable<Object> getValues(Entity issue, Entity prototype) {
    // Only upcasts each element to Object; order and content are those of getValue.
    return Sequence.fromIterable(getValue(issue, prototype)).select(new ISelector<T, Object>() {
      public Object select(T it) {
        return ((Object) it);
      }
    });
  }

  public void setValue(Entity issue, Entity prototype, Iterable<T> values) {
    final String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // The old links are cleared first, so the call replaces the whole set, and null values leaves
    // the issue with no values.
    UndirectedAssociationSemantics.clearManyToMany(issue, id, id);
    if (values != null) {
      final Entity issue_final = issue;
      Sequence.fromIterable(values).visitAll(new IVisitor<T>() {
        public void visit(T it) {
          UndirectedAssociationSemantics.createManyToMany(issue_final, id, id, it);
        }
      });
    }
  }

  public void setValues(Entity issue, Entity prototype, Iterable<Object> values) {
    setValue(issue, prototype, Sequence.fromIterable(values).select(new ISelector<Object, T>() {
      public T select(Object it) {
        // Elements are cast to T without a check, so the caller must pass T instances.
        return (T) it;
      }
    }));
  }

  public boolean isMultiValue() {
    return true;
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Iterable<T> value) {
    final String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // A null value selects issues that have no link under this id.
    if (value == null) {
      return QueryOperations.query(issues, "Issue", new LinkEqual(id, null));
    } else {
      Iterator<T> itr = Sequence.fromIterable(value).iterator();
      // A non-empty value selects issues linked to any of the values: for values A and B the
      // result is query(A) united with query(B).
      if (itr.hasNext()) {
        Iterable<Entity> result = QueryOperations.query(issues, "Issue", new LinkEqual(id, itr.next()));
        while (itr.hasNext()) {
          result = QueryOperations.union(result, QueryOperations.query(issues, "Issue", new LinkEqual(id, itr.next())));
        }
        return result;
      } else {
        // An empty, non-null value matches no issue, unlike null, which matches issues without a
        // value.
        return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      }
    }
  }

  public Iterable<Entity> selectValues(Iterable<Entity> issues, Entity prototype) {
    // Collects the distinct entities linked under this id across all given issues.
    return QueryOperations.selectManyDistinct(issues, ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype));
  }

  public Iterable<Entity> filterIssues(Iterable<Entity> issues, Entity prototype, Entity value) {
    // With a single entity, the inherited filterIssuesByValue is used instead of the union above.
    return filterIssuesByValue(issues, prototype, value);
  }

  protected void registerAssociation(Entity prototype, String clazz) {
    ModelMetaData metaData = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    String id = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(prototype, "CustomFieldPrototype")).getId(prototype);
    // The existence check makes repeated calls harmless: an association already declared for
    // Issue, this class and this id is left as is.
    if (!(((ModelMetaDataImpl) metaData).hasAssociation("Issue", clazz, id))) {
      // Both ends use the id as name and 0..n cardinality, matching the many-to-many calls used by
      // setValue.
      metaData.addAssociation("Issue", clazz, AssociationType.Undirected, id, AssociationEndCardinality._0_n, false, true, false, true, id, AssociationEndCardinality._0_n, false, false, false, false);
    }
  }
}

/*
 * Base for a custom field that holds one value type T and may cover several project custom fields
 * that share prototypes. For a typed filter value it takes the project custom fields from the
 * subclass hook, keeps those the current user may read, and reduces them to distinct prototypes.
 * filter then unions the issues each prototype's field type selects, while matchesIssue checks the
 * issue's link named by each prototype id. Values the subclass does not recognize, such as
 * empty-field values, go to the BaseCustomField handling. Visibility is fixed off.
 */
package jetbrains.charisma.smartui.keyword;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Collections;
import java.util.Iterator;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.AssociationEndMetaData;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.mps.internal.collections.runtime.ILeftCombinator;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;

public abstract class AloneCustomField<T extends Entity> extends BaseCustomField {
  /**
   * Kept as given at construction and returned unchanged by getTreeKeys.
   */
  private Iterable<String> treeKeys;
  public AloneCustomField(String name, Iterable<String> treeKeys) {
    super(name);
    this.treeKeys = treeKeys;
  }

  public Iterable<String> getTreeKeys() {
    return treeKeys;
  }

  /**
   * Yields one id for each distinct prototype behind the readable project fields, using the
   * unsorted variant, for a typed value. An empty-field value yields the single prototype id of
   * its project field, and any other value yields an empty sequence.
   */
  public Iterable<String> getIdsForFieldValue(IFilterField value) {
    BaseIssueFilterCreator<T> asValue = as(value);
    if (asValue != null) {
      return Sequence.fromIterable(QueryOperations.selectDistinct(getReadPermittedProjectCustomFields(value, false), "prototype")).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getId(it);
        }
      });
    } else if (value instanceof EmptyCustomFieldFilterCreator) {
      // The prototype is looked up twice: once to get its persistent class and once as the
      // argument to getId.
      return Sequence.singleton(((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.<Entity>getToOne(((EmptyCustomFieldFilterCreator) value).getFilterValue(), "prototype"), "CustomFieldPrototype")).getId(AssociationSemantics.<Entity>getToOne(((EmptyCustomFieldFilterCreator) value).getFilterValue(), "prototype")));
    }
    return Sequence.fromIterable(Collections.<String>emptyList());    
  }

  /**
   * Empty-field values are checked against projects and the user's read rights by the
   * BaseCustomField helper. Other values go to the inherited method, which returns false in
   * BaseCustomField.
   */
  public boolean acceptsFieldValue(Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    if (value instanceof EmptyCustomFieldFilterCreator) {
      return acceptsFieldValue(projects, ((EmptyCustomFieldFilterCreator) value).getFilterValue());
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  /**
   * Seeds the result with the first prototype's issues, then unions in each further prototype's
   * issues, all filtered from every Issue for the same value. With no readable prototype it
   * returns an empty Issue iterable rather than null. Unrecognized values fall to
   * BaseCustomField.filter, which returns null unless the value is an empty-field value.
   */
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    BaseIssueFilterCreator<T> filterCreator = as(filterField);
    if (filterCreator != null) {
      T value = filterCreator.getFilterValue();
      Iterable<Entity> protos = getPrototypes(filterCreator);
      Iterator<Entity> itr = protos.iterator();
      if (itr.hasNext()) {
        CustomFieldType fieldType = getCustomFieldType();
        Iterable<Entity> result = fieldType.filterIssues(QueryOperations.queryGetAll("Issue"), itr.next(), value);
        while (itr.hasNext()) {
          result = QueryOperations.union(result, fieldType.filterIssues(QueryOperations.queryGetAll("Issue"), itr.next(), value));
        }
        return result;
      } else {
        return new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      }
    }
    return super.filter(filterField, context, me);
  }

  /**
   * Folds with OR over the prototypes, so the result is true if any one matches and false when
   * there are none; once true, || skips the check for the remaining prototypes.
   */
  public Boolean matchesIssue(final Entity issue, IFilterField filterField, Context context, Entity me) {
    BaseIssueFilterCreator<T> filterCreator = as(filterField);
    if (filterCreator != null) {
      final T value = filterCreator.getFilterValue();
      Iterable<Entity> protos = getPrototypes(filterCreator);
      return Sequence.fromIterable(protos).foldLeft(false, new ILeftCombinator<Entity, Boolean>() {
        public Boolean combine(Boolean s, Entity it) {
          return s || matchesIssue(issue, it, value);
        }
      });
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  /**
   * Uses the prototype's id as the association name on Issue and returns false if the model
   * metadata, Issue's metadata or that association is absent. A to-many link matches when it
   * contains value, and a to-one link matches when it equals value.
   */
  protected boolean matchesIssue(Entity issue, Entity it, T value) {
    ModelMetaData md = ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).getModelMetaData();
    if (md == null) {
      return false;
    }
    EntityMetaData emd = md.getEntityMetaData("Issue");
    if (emd == null) {
      return false;
    }
    String linkName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getId(it);
    AssociationEndMetaData aemd = emd.getAssociationEndMetaData(linkName);
    if (aemd == null) {
      return false;
    }
    if (aemd.getCardinality().isMultiple()) {
      Iterable<Entity> values = AssociationSemantics.getToMany(issue, linkName); 
      return QueryOperations.contains(values, value);
    }
    return EntityOperations.equals(AssociationSemantics.getToOne(issue, linkName), value);
  }

  /**
   * Sorted variant; getPrototypes uses this one.
   */
  @NotNull
  public Iterable<Entity> getReadPermittedProjectCustomFields(IFilterField value) {
    return getReadPermittedProjectCustomFields(value, true);
  }

  @NotNull
  public Iterable<Entity> getReadPermittedProjectCustomFields(IFilterField value, boolean sorted) {
    Iterable<Entity> customFields = getProjectCustomFields(value);
    if (customFields == null) {
      return UserImpl.EMPTY_PROJECT_CUSTOM_FIELDS;
    }
    Iterable<Entity> userFields = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getReadPermittedProjectCustomFields(sorted, CurrentUserResidence.getResident());
    return QueryOperations.intersect(userFields, customFields);
  }

  private Iterable<Entity> getPrototypes(IFilterField value) {
    return QueryOperations.selectDistinct(getReadPermittedProjectCustomFields(value), "prototype");
  }

  /**
   * May return null, which is treated as no fields.
   */
  protected abstract Iterable<Entity> getProjectCustomFields(IFilterField value);
  /**
   * Returns value as this field's filter creator, or null; null routes every caller here to the
   * empty-field or inherited path.
   */
  protected abstract BaseIssueFilterCreator<T> as(IFilterField value);
  /**
   * Its filterIssues selects issues for one prototype and value.
   */
  protected abstract CustomFieldType getCustomFieldType();

  /**
   * Always reported hidden, and setVisible below does nothing.
   */
  public boolean isVisible(Entity visibility) {
    return false;
  }

  public void setVisible(Entity visibility, boolean value) {
  }
}

/*
 * Adapts a bundle-typed custom field that holds several values per issue to the issue query
 * parser. It covers filtering, in-memory matching, range matching, sorting and listing the values
 * in use. Every operation reads the field through the custom field type and prototype kept by the
 * parent ParserBundleField. Keywords of type BundleFieldFilterCreator are handled here, and any
 * other keyword goes to the parent. Field values are entities with a "bundle" link and an integer
 * "ordinal", and range checks and sorting rely on these. The used-values list puts per-project
 * "empty" keywords ahead of the value keywords.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.parser.filterCreator.EmptyCustomFieldFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByLinkProperty;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ParserMultiBundleField<T extends Entity> extends ParserBundleField {

  public ParserMultiBundleField(Entity customFieldPrototype, BundleCustomFieldType customFieldType) {
    super(customFieldPrototype, customFieldType);
  }

  /**
   * Always true here, unlike the single-value variant, which does not override this.
   */
  @Override
  public boolean isMultivalue() {
    return true;
  }

  @Override
  @SuppressWarnings("unchecked")
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    if ((filterField instanceof BundleFieldFilterCreator)) {
      // The keyword's value is cast to T without a check, so the keyword must carry an entity of
      // that type.
      T field = (T) ((BundleFieldFilterCreator) filterField).getFilterValue();
      // The one filter value is wrapped in a one-element collection, the form filterIssues gets
      // here for a field with several values, and the search runs over all issues.
      return getCustomFieldType().filterIssues(QueryOperations.queryGetAll("Issue"), this.getCustomFieldPrototype(), QueryOperations.singleton(field));
    }
    return super.filter(filterField, context, me);
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if ((filterField instanceof BundleFieldFilterCreator)) {
      Entity field = (Entity) ((BundleFieldFilterCreator) filterField).getFilterValue();
      // Matches when the filter value is one of the issue's values, so an issue with no values
      // yields false.
      return Sequence.fromIterable(getCustomFieldType().getValues(issue, this.getCustomFieldPrototype())).contains(field);
    }
    return super.matchesIssue(issue, filterField, context, me);
  }

  @Override
  public Boolean matchesIssueRange(Entity issue, IFilterField leftBound, IFilterField rightBound, Context context, Entity me) {
    // The range holds a bundle, a lower ordinal and an upper ordinal, and a null part leaves that
    // side open. A null range means the bounds gave no usable range.
    Tuples._3<Entity, Integer, Integer> range = getRange(leftBound, rightBound);

    if (range != null) {
      Iterable<Entity> values = getCustomFieldType().getValues(issue, this.getCustomFieldPrototype());

      // One matching value is enough. With values of ordinal 1 and 5, the range 3..4 matches
      // neither, while 4..6 matches through 5.
      for (Entity field : Sequence.fromIterable(values)) {
        if (!(EntityOperations.equals(field, null))) {
          boolean matchesBundle = EntityOperations.equals(range._0(), null) || EntityOperations.equals(AssociationSemantics.getToOne(field, "bundle"), range._0());
          // The ordinal is unboxed for the comparison, so a value whose ordinal is unset cannot be
          // compared here.
          boolean matchesLeft = range._1() == null || range._1() <= Integer.class.cast(PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null));
          boolean matchesRight = range._2() == null || Integer.class.cast(PrimitiveAssociationSemantics.get(field, "ordinal", Integer.class, null)) <= range._2();
          if (matchesBundle && matchesLeft && matchesRight) {
            return true;
          }
        }
      }
    }

    // Null, not false, comes back both when there is no range and when no value fell inside it.
    return null;
  }

  @Override
  public Iterable<Entity> sort(Iterable<Entity> issues, Boolean ascDirection) {
    super.sort(issues, ascDirection);

    // A null direction means ascending.
    ascDirection = (ascDirection != null ? ascDirection : true);
    // The prototype's id doubles as the name of the Issue link that stores this field.
    String propertyName = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getId(getCustomFieldPrototype());
    String issueClass = "Issue";
    ModelMetaData domainModel = (ModelMetaData) ServiceLocator.getBean("modelMetaData");
    // Metadata for that link gives the entity type at its far end, and issues are ordered by that
    // type's "ordinal" property.
    String enumClass = domainModel.getEntityMetaData(issueClass).getAssociationEndMetaData(propertyName).getOppositeEntityMetaData().getType();

    return QueryOperations.query(issues, "Issue", new SortByLinkProperty(null, enumClass, "ordinal", propertyName, ascDirection));
  }

  @Override
  public Tuples._2<Iterable<IFilterField>, Integer> getUsedValues(Iterable<Entity> issues, Entity singleProject, Entity contextProject, Entity meUser) {
    super.getUsedValues(issues, singleProject, contextProject, meUser);

    // Passing null as the value selects issues that have no value for this field.
    Iterable<Entity> emptyValueIssues = getCustomFieldType().filterIssues(issues, this.getCustomFieldPrototype(), null);
    Iterable<Entity> emptyValueProjects = QueryOperations.selectDistinct(emptyValueIssues, "project");
    List<IFilterField> emptyFields = ListSequence.fromList(new ArrayList<IFilterField>());

    // One empty keyword is added per project that has such issues, but only when that project has
    // this field and it passes isAccessible(true, ...).
    for (Entity project : Sequence.fromIterable(emptyValueProjects)) {
      Entity projectCustomField = ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(getCustomFieldPrototype(), "CustomFieldPrototype")).getProjectCustomField(project, this.getCustomFieldPrototype());
      if (!(EntityOperations.equals(projectCustomField, null)) && ((ProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(projectCustomField, "ProjectCustomField")).isAccessible(true, projectCustomField)) {
        ListSequence.fromList(emptyFields).addElement(EmptyCustomFieldFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), projectCustomField));
      }
    }

    // Only issues that do have values feed the value list, so the empty case is not counted twice.
    issues = QueryOperations.exclude(issues, emptyValueIssues);
    Iterable<Entity> values = getCustomFieldType().selectValues(issues, this.getCustomFieldPrototype());
    // Within a single project, values follow bundle order by ordinal. Otherwise they are ordered
    // by name.
    if (!(EntityOperations.equals(singleProject, null))) {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "ordinal", true));
    } else {
      values = QueryOperations.query(values, "Field", new SortByProperty(null, "name", true));
    }
    Iterable<IFilterField> nonEmptyFields = Sequence.fromIterable(values).select(new ISelector<Entity, IFilterField>() {
      @Override
      public IFilterField select(Entity it) {
        return BundleFieldFilterCreator.findKeyWord((KeyWordBundle) ServiceLocator.getBean("keyWordBundle"), it, ParserMultiBundleField.this.getKey());
      }
    });
    // The count is the empty keywords plus the size of the value query. For example, 2 empty
    // keywords and 5 values give 7.
    return MultiTuple.<Iterable<IFilterField>,Integer>from(ListSequence.fromList(emptyFields).concat(Sequence.fromIterable(nonEmptyFields)), Integer.valueOf(ListSequence.fromList(emptyFields).count() + QueryOperations.getSize(values)));
  }
}

/*
 * Filter keyword for a bundle custom field, used when the field is named alone in a search query.
 * For a bundle filter value, acceptsFieldValue accepts when a read-permitted project field using
 * the value belongs to one of the given projects. Other values go to the superclass. as narrows a
 * filter field to a creator only when it belongs to this same custom field type.
 * getProjectCustomFields uses that narrowing to find project fields sharing the value's bundle.
 */
package jetbrains.charisma.customfields.complex.common;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.plugins.CustomFieldType;
import jetbrains.charisma.smartui.keyword.AloneCustomField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseIssueFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class ParserAloneBundleField<T extends Entity> extends AloneCustomField<T> {
  private final BundleCustomFieldType customFieldType;

  public ParserAloneBundleField(BundleCustomFieldType customFieldType) {
    super(customFieldType.getKey(), customFieldType.getTreeKeys());
    this.customFieldType = customFieldType;
  }

  @Override
  public boolean acceptsFieldValue(Context.Activity activity, final Iterable<Entity> projects, IFilterField value) {
    if (value instanceof BundleFieldFilterCreator) {
      // Accepts as soon as one read-permitted project field passes the project filter below. An
      // empty result means the value is rejected.
      return !QueryOperations.isEmpty(Sequence.fromIterable(getReadPermittedProjectCustomFields(value, false)).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          final Entity project = AssociationSemantics.getToOne(it, "project");

          // An empty projects sequence places no restriction. With projects {A, B}, a field of
          // project C is dropped and a field of A is kept.
          if (!QueryOperations.isEmpty(projects) && !QueryOperations.contains(projects, project)) {
            return false;
          }

          return true;
        }
      }));
    }
    return super.acceptsFieldValue(activity, projects, value);
  }

  @Override
  protected BaseIssueFilterCreator<T> as(IFilterField filterField) {
    BundleFieldFilterCreator filterCreator = castIfInstance(filterField, BundleFieldFilterCreator.class);
    // The creator's type is compared with equalsNullSafe, so a creator built for a different
    // bundle field type yields null, which getProjectCustomFields treats as "no fields".
    if (filterCreator != null && equalsNullSafe(filterCreator.getCustomFieldType(), customFieldType)) {
      return (BaseIssueFilterCreator<T>) filterCreator;
    }
    return null;
  }

  @Override
  protected Iterable<Entity> getProjectCustomFields(IFilterField value) {
    BaseIssueFilterCreator<T> filterCreator = as(value);
    Iterable<Entity> projectCustomFields = null;
      if (filterCreator != null) {
      Entity filterValue = filterCreator.getFilterValue();
      // Selects every BundleProjectCustomField whose bundle is the same bundle that the filter
      // value belongs to.
      projectCustomFields = (Iterable<Entity>) QueryOperations.query(null, "BundleProjectCustomField", new LinkEqual("bundle", AssociationSemantics.getToOne(filterValue, "bundle")));
    }
    // Stays null when as rejects the value, and no query is made then.
    return projectCustomFields;
  }

  @Override
  public CustomFieldType getCustomFieldType() {
    return customFieldType;
  }

  private static <T> T castIfInstance(Object o, Class<T> type) {
    return type.isInstance(o) ? (T) o : null;
  }

  private static boolean equalsNullSafe(Object first, Object second) {
    // Two nulls count as equal, while exactly one null counts as unequal. Otherwise equals
    // decides.
    return first != null ? first.equals(second) : first == second;
  }
}

/*
 * Extends a standalone bundle field for the search parser so it also understands the Resolved and
 * Unresolved group keywords of GroupStateFilterCreator. For those keywords, each override works
 * from the issue's "resolved" property or from the current user's readable project fields of this
 * type. Any other value is passed to the base class unchanged.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.customfields.complex.common.BundleCustomFieldType;
import jetbrains.charisma.customfields.complex.common.ParserAloneBundleField;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.customfields.CustomFieldPrototypeImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.dates.runtime.CompareType;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.joda.time.DateTimeFieldType;

public class ParserAloneStateField extends ParserAloneBundleField<Entity> {

  public ParserAloneStateField(BundleCustomFieldType field) {
    super(field);
  }

  @Override
  public boolean acceptsFieldValue(Context context, Context.Activity activity, Iterable<Entity> projects, IFilterField value) {
    // A group keyword is accepted only when the current user can read at least one project custom
    // field of this type; the projects argument plays no part in this.
    if (value instanceof GroupStateFilterCreator) {
      return !QueryOperations.isEmpty(getReadPermittedProjectCustomFields());
    } else {
      return super.acceptsFieldValue(context, activity, projects, value);
    }
  }

  @Override
  public Iterable<Entity> filter(IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof GroupStateFilterCreator) {
      // Unresolved selects issues whose "resolved" is null; Resolved selects all others.
      return ((GroupStateFilterCreator) filterField).isUnresolved() ?
          QueryOperations.query(null, "Issue", new PropertyEqual("resolved", null)) :
          QueryOperations.query(null, "Issue", new UnaryNot(new PropertyEqual("resolved", null)));
    } else {
      return super.filter(filterField, context, me);
    }
  }

  @Override
  public Boolean matchesIssue(Entity issue, IFilterField filterField, Context context, Entity me) {
    if (filterField instanceof GroupStateFilterCreator) {
      // The result of comparing "resolved" with null is checked against isUnresolved, so for one
      // issue this gives the same answer as the query in filter: an issue with no resolved time
      // matches only Unresolved.
      return DateTimeOperations.compare((Long) PrimitiveAssociationSemantics.get(issue, "resolved", null),
          CompareType.EQ, null, DateTimeFieldType.millisOfSecond()) ==
          ((GroupStateFilterCreator) filterField).isUnresolved();
    } else {
      return super.matchesIssue(issue, filterField, context, me);
    }
  }

  @Override
  public Iterable<String> getIdsForFieldValue(IFilterField value) {
    if (value instanceof GroupStateFilterCreator) {
      // Returns one id per readable custom field prototype of this type, for example two ids when
      // the user can read this field in projects that use two different prototypes.
      return Sequence.fromIterable(getReadPermittedProjectCustomFields()).select(new ISelector<Entity, String>() {
        public String select(Entity it) {
          return ((CustomFieldPrototypeImpl) DnqUtils.getPersistentClassInstance(it, "CustomFieldPrototype")).getId(it);
        }
      });
    } else {
      return super.getIdsForFieldValue(value);
    }
  }

  /**
   * Takes the project custom fields the current user may read, reduces them to distinct
   * prototypes, and keeps only the prototypes whose type is this field's type.
   */
  private Iterable<Entity> getReadPermittedProjectCustomFields() {
    Iterable<Entity> userFields = ((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(),
        "User")).getReadPermittedProjectCustomFields(false,
        CurrentUserResidence.getResident());
    return CustomFieldPrototypeImpl.filterByType(
        QueryOperations.selectDistinct(userFields, "prototype"), getCustomFieldType());
  }
}

/*
 * The "No User" search keyword, registered under the USER tree, for issues that have no user in a
 * user-related field. acceptsPredefinedField accepts the fields listed in
 * UserFilterCreator.ACCEPTABLE_FIELDS. filter builds a query over all issues and matchesIssue
 * tests one issue, with the same rule for each of four fields: BY means no reporter, UPDATED_BY
 * means no updatedBy, VOTED_BY means no voters, and COMMENTED_BY means no comments. For any other
 * field both return null. findKeyWord looks up the installed instance again from a keyword bundle.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.filterCreator.BaseEmptyFilterCreator;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.KeyWordInstaller;
import jetbrains.charisma.smartui.parser.filterCreator.PredefinedFieldValue;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.LinkNotNull;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;

import org.jetbrains.annotations.Nullable;

/**
 * The "No User" value of the user fields of every issue: no reporter, nobody updated it, no comment,
 * no vote.
 */
public class EmptyUserFilterCreator extends BaseEmptyFilterCreator<Entity> implements PredefinedFieldValue {
  /**
   * The keyword as typed in searches. The constructor also passes the lower-case form "no user".
   */
  public static final String NO_USER = "No User";

  public EmptyUserFilterCreator() {
    super(NO_USER, "no user");
  }

  public BaseField getAloneFilterGroup() {
    // The stand-alone group is taken from the single user field type bean, so "No User" alone is
    // grouped with that field.
    return ((SingleUserFieldType) ServiceLocator.getBean("singleUserFieldType")).getAloneCustomField();
  }

  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> projects, PredefinedField field) {
    // A linear scan comparing with equals; a field missing from ACCEPTABLE_FIELDS is rejected.
    for (PredefinedField f : UserFilterCreator.ACCEPTABLE_FIELDS) {
      if (f.equals(field)) {
        return true;
      }
    }
    return false;
  }

  public Iterable<Entity> filter(PredefinedField field, Context context, Entity me) {
    if (PredefinedField.BY.equals(field)) {
      // A LinkEqual with null selects issues whose reporter link is unset.
      return QueryOperations.query(null, "Issue", new LinkEqual("reporter", null));
    } else if (PredefinedField.UPDATED_BY.equals(field)) {
      return QueryOperations.query(null, "Issue", new LinkEqual("updatedBy", null));
    } else if (PredefinedField.VOTED_BY.equals(field)) {
      // The negated LinkNotNull selects issues with no voters at all; the same form is used for
      // comments below.
      return QueryOperations.query(null, "Issue", new UnaryNot(new LinkNotNull("voters")));
    } else if (PredefinedField.COMMENTED_BY.equals(field)) {
      return QueryOperations.query(null, "Issue", new UnaryNot(new LinkNotNull("comments")));
    }
    return null;
  }

  public Boolean matchesIssue(Entity issue, PredefinedField field, Context context, Entity me) {
    if (PredefinedField.BY.equals(field)) {
      // The per-issue checks mirror the queries in filter, field by field.
      return EntityOperations.equals(AssociationSemantics.getToOne(issue, "reporter"), null);
    } else if (PredefinedField.UPDATED_BY.equals(field)) {
      return EntityOperations.equals(AssociationSemantics.getToOne(issue, "updatedBy"), null);
    } else if (PredefinedField.VOTED_BY.equals(field)) {
      return QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "voters"));
    } else if (PredefinedField.COMMENTED_BY.equals(field)) {
      return QueryOperations.isEmpty(AssociationSemantics.getToMany(issue, "comments"));
    }
    return null;
  }

  public static void installKeyWords(KeyWordInstaller installer) {
    // Registers a new instance under the USER tree with NO_USER as its keyword.
    installer.add(UserFilterCreator.USER, NO_USER, new EmptyUserFilterCreator(), false);
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle) {
    // The lookup is by class, keyword and tree key, and may return null when the keyword is not
    // installed.
    return findKeyWord(keyWordBundle, EmptyUserFilterCreator.class, NO_USER, UserFilterCreator.USER, null);
  }
}

/*
 * Represents free text typed into a query. The text serves as both the filter value and the name,
 * with no field presentation and a match start of 0. It applies to the summary, description,
 * comments, attachments and code fields, each mapped to a text-index field name, and answers
 * searches from the full-text index. A prefix iterable creates one for any non-blank string, and a
 * comparator orders them by text without regard to case.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import java.util.Comparator;
import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.mps.parser.runtime.prefixTree.PrefixIterable;
import jetbrains.mps.parser.runtime.prefixTree.StringPrefixIterable;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.TextIndexOperations;

import org.apache.commons.lang.StringUtils;

public class TextSearchFilterCreator extends BaseIssueFilterCreator<String> implements PredefinedFieldValue {

  private static final String DESCRIPTION = "string value";
  /**
   * Maps each field to the index field name it searches; the key set also decides which fields
   * this creator accepts.
   */
  private static final Map<PredefinedField, String> ACCEPTABLE_FIELDS_PREFIXES = MapSequence.fromMapAndKeysArray(new HashMap<PredefinedField, String>(),
    new PredefinedField[]{PredefinedField.SUMMARY, PredefinedField.DESCRIPTION,
    PredefinedField.COMMENTS, PredefinedField.ATTACHMENTS,
    PredefinedField.CODE}).withValues(new String[]{"summary", "description", "comments", "attachments", "code"});

  private TextSearchFilterCreator(String value) {
    super(value, value, null, 0);
  }

  @Override
  public BaseField getAloneFilterGroup() {
    // Returns null because free text is not bound to one field group.
    return null;
  }

  @Override
  public String getDescription() {
    return DESCRIPTION;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> activityProjects, PredefinedField field) {
    return MapSequence.fromMap(ACCEPTABLE_FIELDS_PREFIXES).containsKey(field);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField field, Context context, Entity me) {
    // Looks up the index field for the requested field. For example, COMMENTS searches the
    // comments field of Issue entities for the filter text.
    String textSearchFieldName = MapSequence.fromMap(ACCEPTABLE_FIELDS_PREFIXES).get(field);
    return TextIndexOperations.search("Issue", getFilterValue(), textSearchFieldName);
  }

  @Override
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    // Matching reruns the full index search for this field and tests whether the issue is in the
    // result.
    return QueryOperations.contains(filter(filterGroup, context, me), it);
  }

  public static PrefixIterable<TextSearchFilterCreator> createPrefixIterable() {
    return new StringPrefixIterable<TextSearchFilterCreator>() {
      @Override
      protected TextSearchFilterCreator getValue(IPredicate<TextSearchFilterCreator> predicate, String string) {
        // Blank input such as "   " yields no creator, so whitespace never becomes a text filter.
        if (StringUtils.isBlank(string)) {
          return null;
        }
        TextSearchFilterCreator sfc = new TextSearchFilterCreator(string);
        // A non-null predicate can reject the candidate; a null predicate accepts it.
        if (predicate != null && !predicate.matches(sfc)) {
          return null;
        }
        return sfc;
      }
    };
  }

  public static Comparator createComparator() {
    return new Comparator() {
      @Override
      public int compare(Object first, Object second) {
        // Only two text filters are really ordered; any other pair compares as 0. For example,
        // "Bug" against "api" is positive, since b follows a when case is ignored.
        if (first == second) {
          return 0;
        }
        if (first instanceof TextSearchFilterCreator && second instanceof TextSearchFilterCreator) {
          String aValue = ((TextSearchFilterCreator) first).getFilterValue();
          String bValue = ((TextSearchFilterCreator) second).getFilterValue();
          return aValue.compareToIgnoreCase(bValue);
        } else {
          return 0;
        }
      }
    };
  }
}

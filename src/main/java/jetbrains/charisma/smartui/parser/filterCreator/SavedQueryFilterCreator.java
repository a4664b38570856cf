/*
 * Turns a saved query into an issue filter whose value is the saved-query entity and whose name is
 * its name. To list issues or to test one issue, it re-parses the stored query text with the
 * "parser" bean and delegates to the ParseResult. The context keeps a stack of enclosing saved
 * searches. Each evaluation pushes this query before parsing and pops it afterwards, so a query
 * that reaches itself, directly or through other saved queries, yields no issues instead of
 * recursing.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.KeyWordBundle;
import jetbrains.charisma.smartui.keyword.PredefinedField;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SavedQueryFilterCreator extends BaseIssueFilterCreator<Entity> implements PredefinedFieldValue {

  public SavedQueryFilterCreator(Entity savedQuery, int matchingStart) {
    super(savedQuery, (String) PrimitiveAssociationSemantics.get(savedQuery, "name", String.class, null), PredefinedField.SAVED_QUERY.getPresentation(), matchingStart);
  }

  @Override
  public boolean matchesContext(Context context) {
    // Offered only when this query is not already being evaluated in the context and it passes the
    // READ access check of the WatchFolder persistent class.
    return !context.isEncloseBySavedSearch(getFilterValue()) && ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(getFilterValue(), "WatchFolder")).isAccessible(OperationImpl.READ.get(), getFilterValue());
  }

  @Override
  public BaseField getAloneFilterGroup() {
    return PredefinedField.SAVED_QUERY;
  }

  @Override
  public boolean acceptsPredefinedField(Context context, Context.Activity activity, Iterable<Entity> activityProjects, PredefinedField field) {
    return isEqual(field, PredefinedField.SAVED_QUERY);
  }

  @Override
  public Iterable<Entity> filter(PredefinedField filterGroup, Context context, Entity me) {
    // Any field group other than SAVED_QUERY gets null.
    if (isEqual(filterGroup, PredefinedField.SAVED_QUERY)) {
      Entity savedQuery = getFilterValue();
      Iterable<Entity> issues;
      if (!context.isEncloseBySavedSearch(savedQuery)) {
        // The push must come before parsing so nested references to this query see it as
        // enclosing. The pop afterwards lets sibling filters use the query again.
        context.pushEnclosingSavedSearch(savedQuery);
        ParseResult node = ((Parser) ServiceLocator.getBean("parser")).parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery), context);
        issues = node.getIssues(context, me);
        context.popEnclosingSavedSearch(savedQuery);
      } else {
        // Cycle case: an empty iterable typed as Issue, so the enclosing query still gets a typed
        // result.
        issues = new StaticTypedIterableDecorator("Issue", EntityIterableBase.EMPTY);
      }
      return issues;
    }
    return null;
  }


  @Override
  public Boolean matchesIssue(Entity it, PredefinedField filterGroup, Context context, Entity me) {
    if (isEqual(filterGroup, PredefinedField.SAVED_QUERY)) {
      Entity savedQuery = getFilterValue();
      // Starts false so a cyclic reference matches no issue, mirroring the empty result of filter.
      boolean matches = false;
      if (!context.isEncloseBySavedSearch(savedQuery)) {
        context.pushEnclosingSavedSearch(savedQuery);
        ParseResult node = ((Parser) ServiceLocator.getBean("parser")).parse(((SavedQueryImpl) DnqUtils.getPersistentClassInstance(savedQuery, "SavedQuery")).getQuery(savedQuery), context);
        matches = node.matchesIssue(it, context, me);
        context.popEnclosingSavedSearch(savedQuery);
      }
      return matches;
    }
    return null;
  }

  @Override
  public Entity getMatchingProject() {
    // Reads the project from the saved query's to-one project link.
    return AssociationSemantics.getToOne(getFilterValue(), "project");
  }

  /**
   * Seeds the saved-query keyword installer bean with every SavedQuery entity.
   */
  public static void installKeyWords() {
    ((SavedQueryKeyWordInstaller) ServiceLocator.getBean("savedQueryKeyWordInstaller")).install(QueryOperations.queryGetAll("SavedQuery"));
  }

  @Nullable
  public static IFilterField findKeyWord(KeyWordBundle keyWordBundle, @NotNull Entity value) {
    return findKeyWord(keyWordBundle, SavedQueryFilterCreator.class, (String) PrimitiveAssociationSemantics.get(value, "name", String.class, null), "SAVED_QUERY", value);
  }

  /**
   * Equality that tolerates null: two nulls are equal, and null never equals a non-null value. For
   * example, isEqual(null, SAVED_QUERY) is false.
   */
  private static boolean isEqual(Object first, Object second) {
    return first != null ? first.equals(second) : first == second;
  }
}

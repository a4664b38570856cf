/*
 * Configures and runs an issue search. It parses a query, or takes a ready parse result, and
 * issues evaluates that result for a user. The result is optionally intersected with the issues
 * that user's permissions allow and optionally sorted by the AST's sort clauses. The me, sort and
 * secure methods only record settings, so they take effect only if called before issues.
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RequestBuilder {
  private ParseResult parseResult;
  private Context context;
  private Entity me = null;
  private boolean sorted = false;
  private boolean secured = false;
  private boolean securedByGroups = true;

  public RequestBuilder(String query, Entity project) {
    this.context = new Context(project);
    // The query is parsed immediately by the "parser" bean, against a context built from the
    // project.
    this.parseResult = ((Parser) ServiceLocator.getBean("parser")).parse(query, this.context);
  }

  public RequestBuilder(ParseResult parseResult, Context context) {
    this.context = context;
    this.parseResult = parseResult;
  }

  public RequestBuilder me(Entity me) {
    this.me = me;
    return this;
  }

  public RequestBuilder sort() {
    this.sorted = true;
    return this;
  }

  public RequestBuilder secure() {
    return secure(true);
  }

  public RequestBuilder secure(boolean byGroups) {
    this.secured = true;
    this.securedByGroups = byGroups;
    return this;
  }

  public Iterable<Entity> issues() {
    // With no user set, the current resident is used and stored in me, so later calls keep that
    // same user.
    if (EntityOperations.equals(me, null)) {
      me = CurrentUserResidence.getResident();
    }
    Iterable<Entity> issues = parseResult.getIssues(this.context, me);
    if (secured) {
      // byGroups selects applyPermissions and false selects applyBasePermissions. Either result
      // over all issues is intersected with the search results, and this happens before sorting.
      if (securedByGroups) {
        issues = QueryOperations.<Entity>intersect(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyPermissions(QueryOperations.queryGetAll("Issue"), me), issues);
      } else {
        issues = QueryOperations.<Entity>intersect(((UserImpl) DnqUtils.getPersistentClassInstance(me, "User")).applyBasePermissions(QueryOperations.queryGetAll("Issue"), me), issues);
      }
    }
    if (this.sorted) {
      // Sorting reads its criteria from the parse result's AST.
      issues = SortPropertiesUtil.sort(issues, parseResult.getAST());
    }
    return issues;
  }
}

/*
 * Persistent logic for SavedQuery entities, which are watch folders defined by a search query
 * text, optionally tied to a project. The single instance is registered by run and looked up
 * through DnqUtils by the static constructor and by getIssues; each instance method takes the
 * entity it works on as its last argument. Queries carry a convertState: new queries are stored as
 * state 2, and on first read, getQuery rewrites any other state's text through the legacy parser,
 * keeps the original in oldQuery and marks the entity 4. Titles, issue matching and issue lists
 * all parse the query against the saved project or a fallback project. Static finders search a
 * search request's own saved queries or shared ones that the user can see.
 */
package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.parser.search.LegacyConvertUtil;
import jetbrains.charisma.smartui.parser.search.ParseResult;
import jetbrains.charisma.smartui.parser.search.Parser;
import jetbrains.charisma.smartui.parser.search.RequestBuilder;
import jetbrains.charisma.smartui.parser.searchRequest.LegacyParser;
import jetbrains.charisma.smartui.persistent.Context;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class SavedQueryImpl extends WatchFolderImpl {

  private static String __ENTITY_TYPE__ = "SavedQuery";

  public SavedQueryImpl() {
  }

  /**
   * Registers this object as the persistent class for "SavedQuery"; the static constructor depends
   * on this having run.
   */
  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * The base constructor stores the name, setQuery links the project and stamps the current time,
   * and convertState 2 marks the query as already in the current syntax.
   */
  protected jetbrains.exodus.database.Entity _constructor(String name, jetbrains.exodus.database.Entity project, String query, String _entityType_) {
    jetbrains.exodus.database.Entity __this__ = super._constructor(name, _entityType_);
    setQuery(project, query, System.currentTimeMillis(), __this__);
    PrimitiveAssociationSemantics.set(__this__, "convertState", Byte.valueOf((byte)2), Byte.class);
    return __this__;
  }

  /**
   * Clearing oldQuery and setting convertState to 2 means getQuery treats the new text as current
   * and never converts it.
   */
  public void setQuery(final jetbrains.exodus.database.Entity project, String query, Long date, jetbrains.exodus.database.Entity entity) {
    DirectedAssociationSemantics.setToOne(entity, "project", project);
    PrimitiveAssociationSemantics.set(entity, "query", query, String.class);
    PrimitiveAssociationSemantics.set(entity, "oldQuery", null, String.class);
    PrimitiveAssociationSemantics.set(entity, "date", date);
    PrimitiveAssociationSemantics.set(entity, "convertState", Byte.valueOf((byte)2), Byte.class);
  }

  /**
   * The owner is the owner of the search request that holds this saved query.
   */
  public jetbrains.exodus.database.Entity getOwner(jetbrains.exodus.database.Entity entity) {
    return ((jetbrains.exodus.database.Entity)(AssociationSemantics.getToOne(AssociationSemantics.getToOne(entity, "searchRequest"), "owner")));
  }

  /**
   * Builds the query text, adds " in project <name>" when a project is linked, and adds " owned by
   * <full name>" when the owner is not the current user; a null query starts the title as empty.
   */
  public String getTitle(jetbrains.exodus.database.Entity entity) {
    final StringBuilder result = new StringBuilder(getQuery(entity) == null ? "" : getQuery(entity));
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null))) {
      result.append(" in project ").append((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, "<undefined>"));
    }
    if (!(EntityOperations.equals(getOwner(entity), CurrentUserResidence.getResident()))) {
      result.append(" owned by ").append((String)PrimitiveAssociationSemantics.get(getOwner(entity), "fullName", String.class, null));
    }
    return result.toString();
  }

  /**
   * For a query named Bugs in project Core, the result is "\"Bugs\" saved search in project Core";
   * the user argument is not read.
   */
  public String getNotificationTitle(jetbrains.exodus.database.Entity user, jetbrains.exodus.database.Entity entity) {
    final StringBuilder result = new StringBuilder().append('\"').append((String)PrimitiveAssociationSemantics.get(entity, "name", String.class, null)).append("\" saved search");
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null))) {
      result.append(" in project ").append((String)PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "project"), "name", String.class, "<undefined>"));
    }
    return result.toString();
  }

  public String getCssClass(jetbrains.exodus.database.Entity entity) {
    return "";
  }

  /**
   * A null project gives a context with no project; the issue is matched against the parsed query
   * with me as the current user.
   */
  public boolean containsIssue(jetbrains.exodus.database.Entity issue, final jetbrains.exodus.database.Entity me, jetbrains.exodus.database.Entity entity) {
    final Context context = new Context(AssociationSemantics.getToOne(entity, "project"));
    final Parser parser = ((Parser)ServiceLocator.getBean("parser"));
    final ParseResult parseResult = parser.parse(getQuery(entity), context);
    return parseResult.matchesIssue(issue, context, me);
  }

  /**
   * The saved query's own project takes priority over contextProject, and the request is
   * restricted by secure() for the given user.
   */
  public Iterable<jetbrains.exodus.database.Entity> getIssues(jetbrains.exodus.database.Entity user, jetbrains.exodus.database.Entity contextProject, jetbrains.exodus.database.Entity entity) {
    final SavedQueryImpl thisSavedQuery = ((SavedQueryImpl)DnqUtils.getPersistentClassInstance(entity, "SavedQuery"));
    final String query = thisSavedQuery.getQuery(entity);
    final jetbrains.exodus.database.Entity project = (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null)) ? AssociationSemantics.getToOne(entity, "project") : contextProject);
    return new RequestBuilder(query, project).me(user).secure().issues();
  }

  /**
   * The caller's context is pointed at the saved query's project only while parsing and
   * collecting, then set back to its previous project before returning.
   */
  public Iterable<jetbrains.exodus.database.Entity> getUnsecuredIssues(final jetbrains.exodus.database.Entity user, final Context context, final jetbrains.exodus.database.Entity entity) {
    final jetbrains.exodus.database.Entity oldProject = context.getProject();
    context.setProject(AssociationSemantics.getToOne(entity, "project"));
    final Parser parser = ((Parser)ServiceLocator.getBean("parser"));
    final ParseResult parseResult = parser.parse(getQuery(entity), context);
    final Iterable<jetbrains.exodus.database.Entity> result = parseResult.getIssues(context, user);
    context.setProject(oldProject);
    return result;
  }

  /**
   * Reads convertState as a non-null Byte; both construction paths set it.
   */
  public String getQuery(jetbrains.exodus.database.Entity entity) {
    if ((((Byte)PrimitiveAssociationSemantics.get(entity, "convertState", Byte.class, null)).byteValue() != 2) && (((Byte)PrimitiveAssociationSemantics.get(entity, "convertState", Byte.class, null)).byteValue() != 4)) {
      // The original text is copied into oldQuery only once, so repeated conversions always start
      // from the first legacy text.
      if ((String)PrimitiveAssociationSemantics.get(entity, "oldQuery", String.class, null) == null) {
        PrimitiveAssociationSemantics.set(entity, "oldQuery", (String)PrimitiveAssociationSemantics.get(entity, "query", String.class, null), String.class);
      }
      PrimitiveAssociationSemantics.set(entity, "query", LegacyConvertUtil.convertLegacyQuery((LegacyParser)ServiceLocator.getBean("legacyParser"), (String)PrimitiveAssociationSemantics.get(entity, "oldQuery", String.class, null), AssociationSemantics.getToOne(entity, "project")), String.class);
      PrimitiveAssociationSemantics.set(entity, "convertState", Byte.valueOf((byte)4), Byte.class);
    }
    return ((String)PrimitiveAssociationSemantics.get(entity, "query", String.class, null));
  }

  public String getUrl(jetbrains.exodus.database.Entity currentContextProject, jetbrains.exodus.database.Entity entity) {
    return super.getUrl((!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "project"), null)) ? AssociationSemantics.getToOne(entity, "project") : currentContextProject), entity);
  }

  /**
   * Expects run to have registered the SavedQuery instance.
   */
  public static jetbrains.exodus.database.Entity constructor(String name, jetbrains.exodus.database.Entity project, String query) {
    final jetbrains.exodus.database.Entity newEntity = ((SavedQueryImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(name, project, query, __ENTITY_TYPE__);
    return newEntity;
  }

  /**
   * Same values as the convertState literals 2 and 4 used in the methods above.
   */
  public static final byte CREATED_AS_NEW = 2;

  public static final byte CONVERTED = 4;

  /**
   * A query owned through the search request is preferred; otherwise the first SavedQuery with
   * identical text that is shared and visible to the user is returned, or null if neither exists.
   */
  public static jetbrains.exodus.database.Entity findSavedQueryForUser(jetbrains.exodus.database.Entity searchRequest, jetbrains.exodus.database.Entity user, String query) {
    final jetbrains.exodus.database.Entity ownQuery = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new PropertyEqual("query", query)));
    if (!(EntityOperations.equals(ownQuery, null))) {
      return ownQuery;
    } else {
      return QueryOperations.getFirst(WatchFolderImpl.whereSharedIsVisible(user, QueryOperations.query(null, "SavedQuery", new PropertyEqual("query", query))));
    }
  }

  /**
   * Matches the name, the query text and the project link exactly, and only among the search
   * request's own saved queries.
   */
  public static jetbrains.exodus.database.Entity findSavedQueryForProject(jetbrains.exodus.database.Entity searchRequest, String name, String query, jetbrains.exodus.database.Entity project) {
    return QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new And(new And(new PropertyEqual("name", name), new PropertyEqual("query", query)), new LinkEqual("project", project))));
  }

  /**
   * Returns the saved query with matching name and text that has no project.
   */
  public static jetbrains.exodus.database.Entity findSavedQueryForAllProjects(jetbrains.exodus.database.Entity searchRequest, String name, String query) {
    final jetbrains.exodus.database.Entity entityWithAllProjects = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(searchRequest, "savedQueries")), "SavedQuery", new And(new And(new PropertyEqual("name", name), new PropertyEqual("query", query)), new LinkEqual("project", null))));
    return findSavedQueryForProject(searchRequest, name, query, null);
  }

  /**
   * Combines the user's own saved queries with all others, and WatchFolderImpl.getOrdered decides
   * the ordering and visibility.
   */
  public static Iterable<jetbrains.exodus.database.Entity> getSavedQueries(jetbrains.exodus.database.Entity user) {
    return WatchFolderImpl.getOrdered(user, getOwn(user), getNotOwn(user));
  }

  public static Iterable<jetbrains.exodus.database.Entity> getOwn(jetbrains.exodus.database.Entity user) {
    return new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(user), "savedQueries"));
  }

  /**
   * All SavedQuery entities minus those held by the user's search request.
   */
  private static Iterable<jetbrains.exodus.database.Entity> getNotOwn(jetbrains.exodus.database.Entity user) {
    return QueryOperations.exclude(QueryOperations.queryGetAll("SavedQuery"), getOwn(user));
  }

  public static Iterable<jetbrains.exodus.database.Entity> whereQueryIs(Iterable<jetbrains.exodus.database.Entity> savedQueries, String query) {
    return QueryOperations.query(savedQueries, "SavedQuery", new PropertyEqual("query", query));
  }

}

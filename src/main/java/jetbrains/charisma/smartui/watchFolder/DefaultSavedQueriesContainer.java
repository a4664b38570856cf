package jetbrains.charisma.smartui.watchFolder;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The saved searches every user starts with ("Reported by me", "Assigned to me", ...) and the
 * rules that make a user watch them.
 */
public class DefaultSavedQueriesContainer {

  /**
   * The search request's saved query with this name and text over all projects, made when missing
   * and shown to all users.
   */
  public static Entity createExplicitQuery(Entity searchRequest, String name, String query) {
    Entity savedQuery = SavedQueryImpl.findSavedQueryForAllProjects(searchRequest, name, query);
    if (EntityOperations.equals(savedQuery, null)) {
      savedQuery = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).save(name, null, query, searchRequest);
      ((WatchFolderImpl) DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setShareGroup(UserGroupImpl.getAllUsersGroup(), savedQuery);
    }
    return savedQuery;
  }

  /**
   * The project lead's saved search of the project's issues; null when the project has no lead.
   */
  public static Entity createProjectLeadExplicitQuery(Entity searchRequest, Entity project) {
    if (EntityOperations.equals(searchRequest, null) || EntityOperations.equals(project, null)) {
      return null;
    }
    String shortName = (String) PrimitiveAssociationSemantics.get(project, "shortName", String.class, null);
    String name = (String) PrimitiveAssociationSemantics.get(project, "name", String.class, shortName);
    String query = "project: " + shortName;
    Entity savedQuery = SavedQueryImpl.findSavedQueryForAllProjects(searchRequest, name, query);
    if (EntityOperations.equals(savedQuery, null)) {
      savedQuery = ((SearchRequestImpl) DnqUtils.getPersistentClassInstance(searchRequest, "SearchRequest")).save(name, null, query, searchRequest);
    }
    return savedQuery;
  }

  /**
   * Watching a search: told of updates (resolution included) and comments of its issues.
   */
  public static void setWatch(Entity watchRule) {
    WatchRuleImpl impl = (WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule");
    impl.set(RuleType.NOTIFY_ON_ISSUE_UPDATE, true, watchRule);
    impl.set(RuleType.NOTIFY_ON_COMMENT_POST, true, watchRule);
  }

  /**
   * Told of the search's new issues.
   */
  public static void setCreateWatch(Entity watchRule) {
    ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(watchRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, watchRule);
  }
}

/*
 * Creates three default saved queries in the root user's search request and gives every user watch
 * rules on them. It then adds a project-lead query and watch rule for each project's leader and
 * records the refactoring as applied. Users are handled in pages of PACKAGE_SIZE with an
 * intermediate commit per page. The projects pass and the metadata save are each committed as
 * well.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.service.UserService;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.charisma.smartui.watchFolder.DefaultSavedQueriesContainer;
import jetbrains.charisma.smartui.watchFolder.RuleType;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateNotificationSearches2 extends Refactoring {
  private static final int PACKAGE_SIZE = 100;

  @Override
  public void apply(Entity applicationMetaData) {
    // The user count is read once, so the page loop covers the users present at this point; with
    // 250 users, pages start at 0, 100 and 200.
    int usersSize = QueryOperations.getSize(QueryOperations.queryGetAll("User"));
    Entity rootSearchRequest = SearchRequestImpl.getSearchRequest(((UserService) ServiceLocator.getBean("userService")).createRootIfNotExists());

    Entity byMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, "Reported by me", "by: me");
    Entity forMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, "Assigned to me", "for: me");
    Entity commentedByMe = DefaultSavedQueriesContainer.createExplicitQuery(rootSearchRequest, "Commented by me", "commenter: me");
    for (int pack = 0; pack < usersSize; pack += PACKAGE_SIZE) {
      for (Entity user : Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("User"), pack), PACKAGE_SIZE)).toListSequence()) {
        // "Reported by me" is watched only, with no notification flag set.
        DefaultSavedQueriesContainer.setWatch(WatchRuleImpl.getOrCreate(user, byMe));

        Entity forMeRule = WatchRuleImpl.getOrCreate(user, forMe);
        DefaultSavedQueriesContainer.setWatch(forMeRule);
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(forMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_NEW_ISSUE, true, forMeRule);

        Entity commentedByMeRule = WatchRuleImpl.getOrCreate(user, commentedByMe);
        ((WatchRuleImpl) DnqUtils.getPersistentClassInstance(commentedByMeRule, "WatchRule")).set(RuleType.NOTIFY_ON_COMMENT_POST, true, commentedByMeRule);
      }
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
    // The projects are copied into a list before visiting, so creating queries and rules works on
    // a snapshot rather than a live query.
    Sequence.fromIterable(QueryOperations.queryGetAll("Project")).toListSequence().visitAll(new IVisitor<Entity>() {
      public void visit(Entity project) {
        Entity leader = AssociationSemantics.getToOne(project, "leader");
        Entity savedQuery = DefaultSavedQueriesContainer.createProjectLeadExplicitQuery(SearchRequestImpl.getSearchRequest(leader), project);
        // A null saved query means none was created for this project's leader, so no watch rule is
        // made.
        if (!EntityOperations.equals(savedQuery, null)) {
          DefaultSavedQueriesContainer.setCreateWatch(WatchRuleImpl.getOrCreate(leader, savedQuery));
        }
      }
    });
    DnqUtils.getCurrentTransientSession().intermediateCommit();

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }
}

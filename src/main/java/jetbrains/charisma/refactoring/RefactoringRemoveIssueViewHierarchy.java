/*
 * Deletes a fixed list of persisted entity types through the transient entity store, then records
 * this refactoring as applied on the application metadata entity. The store is looked up by the
 * bean name "transientEntityStore" on every call rather than held in a field. Where other entities
 * still hold links to a type being removed (issues, users, projects, user profiles), each holder
 * is first found with a "link is not null" query and its links are deleted through the store. Only
 * after that is the type itself deleted. The steps run in a fixed order inside a single call to
 * apply.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Removes the filter, grouping, tagging and user-filter entity types along with the links that
 * point at them.
 */
public class RefactoringRemoveIssueViewHierarchy extends Refactoring {
  @Override
  public boolean shouldApply(Entity applicationMetaData) {
    // Returns false for every metadata entity, without consulting the version or the inherited
    // check.
    return false;
  }

  /**
   * Deletes types one at a time in the listed order. In steps 3, 4, 5 and 7, the links that refer
   * to a type are removed before the matching deleteEntityTypeRefactoring call.
   */
  @Override
  public void apply(Entity applicationMetaData) {
    // step 1. Remove IssueFilter* classes
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueSimpleFilterExpr");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterViewRefExpr");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterLoggedInUserVotes");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterGenericTextSearch");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterEmptyExpr");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterOrOp");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterAndOp");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterBinaryOp");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueFilterExpr");

    // step 2. Remove IssueViewGroup* classes
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupAffectsVersion");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupAssignee");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupDate");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupCreated");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupResolved");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupUpdated");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupFixVersion");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupPriority");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupProject");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupReporter");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupResolvedState");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupState");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupSubsystem");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupType");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroup");

    // step 3. Remove IssueViewWithTags
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewWithDateFilter");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewWithFilter");
    // UnaryNot wrapped around LinkEqual(..., null) selects only the Issues whose taggedByView link
    // is set. Their links are deleted so that no Issue still holds one when IssueViewWithTags is
    // removed below.
    Sequence.fromIterable(QueryOperations.query(null, "Issue", new UnaryNot(new LinkEqual("taggedByView", null)))).visitAll(new IVisitor<Entity>() {
      // Runs once per matching Issue and drops every taggedByView link it has.
      @Override
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "taggedByView");
      }
    });
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewWithTags");

    // step 4. remove ownIssueViews association
    Sequence.fromIterable(QueryOperations.query(null, "User", new UnaryNot(new LinkEqual("ownIssueViews", null)))).visitAll(new IVisitor<Entity>() {
      // Drops the ownIssueViews links of one User. This runs before IssueView and IssueViewRoot
      // are deleted later in the step.
      @Override
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "ownIssueViews");
      }
    });
    // Projects can also refer to views through defaultView, so those links are cleared as well
    // before the IssueView types go.
    Sequence.fromIterable(QueryOperations.query(null, "Project", new UnaryNot(new LinkEqual("defaultView", null)))).visitAll(new IVisitor<Entity>() {
      // Removes the defaultView link from one Project.
      @Override
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "defaultView");
      }
    });
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueView");
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewRoot");

    // step 5. remove issueViewRules association
    Sequence.fromIterable(QueryOperations.query(null, "User", new UnaryNot(new LinkEqual("issueViewRules", null)))).visitAll(new IVisitor<Entity>() {
      // Clears a User's issueViewRules links so that none remain once the IssueViewRules type is
      // deleted.
      @Override
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "issueViewRules");
      }
    });
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewRules");

    // step 6. Remove IssueViewGroupingColumn
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewGroupingColumn");

    // step 7. Remove IssueViewUserFilter
    Sequence.fromIterable(QueryOperations.query(null, "UserProfile", new UnaryNot(new LinkEqual("userFilters", null)))).visitAll(new IVisitor<Entity>() {
      // Clears a UserProfile's userFilters links before IssueViewUserFilter is deleted, which is
      // the last type removal before the applied mark is saved.
      @Override
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "userFilters");
      }
    });
    ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityTypeRefactoring("IssueViewUserFilter");

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}

/*
 * Action of the issueUpdate rule. It makes the user who last updated the matched issue a watcher,
 * but only if that user is not the reporter, has autoWatchNotOnlyCommentsAndVotes enabled in the
 * profile, and is not among the issue's assignees. The issue comes from the fact named i that the
 * trigger stored.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_issueUpdate_Then implements Then {

  Rule rule;

  public AutoWatch_issueUpdate_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory memory) {
    // The user comes from the issue's updatedBy link, not from the current session user.
    final Entity updatedBy = AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("i"), "Issue"), "updatedBy");
    // IF !(i.getUpdatedBy() == i.getReporter()) && i.getUpdatedBy().getProfile().getAutoWatchNotOnlyCommentsAndVotes() && !(QueryOperations.contains(IssueAssigneeService.getIssueAssignees(i), i.getUpdatedBy()))
    if (!(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("i"), "Issue"), "reporter"))) && (boolean) ((Boolean) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(updatedBy, "profile"), "autoWatchNotOnlyCommentsAndVotes", Boolean.class, null)) && !(QueryOperations.contains(IssueAssigneeService.getIssueAssignees(DnqUtils.cast(namedFacts.get("i"), "Issue")), updatedBy))) {
      // UserImpl.watchIssue(i, i.getUpdatedBy())
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User");

      // Called on the User persistent class instance looked up for updatedBy, with updatedBy also
      // passed as the watcher.
      user.watchIssue(DnqUtils.cast(namedFacts.get("i"), "Issue"), updatedBy);
    }

    // Runs on every firing, including when no watch was added.
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  public Rule getRule() {
    return this.rule;
  }

}

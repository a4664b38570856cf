/*
 * Action of the issueVote rule. When voters were added to the matched issue, the current session
 * user becomes a watcher unless that user is the reporter or an assignee. Unlike the issueUpdate
 * action, it reads no profile setting and commits only when a watch was added.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.Map;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.service.IssueAssigneeService;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.businessRules.runtime.dnqIntegration.TransientEntityWrapper;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AutoWatch_issueVote_Then implements Then {

  Rule rule;

  public AutoWatch_issueVote_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory memory) {
    // Added links are read from the original entity behind the TransientEntityWrapper, so only
    // voters added in this change count; removing a vote alone does not lead to a watch.
    final Entity updatedBy = CurrentUserResidence.getResident();
    // IF voters were added && the current user is neither the reporter nor an assignee of i
    if (!(QueryOperations.isEmpty(AssociationSemantics.getAddedLinks(((TransientEntityWrapper)DnqUtils.cast(namedFacts.get("i"), "Issue")).getOriginalEntity(), "voters"))) && !(EntityOperations.equals(updatedBy, AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("i"), "Issue"), "reporter"))) && !(QueryOperations.contains(IssueAssigneeService.getIssueAssignees(DnqUtils.cast(namedFacts.get("i"), "Issue")), updatedBy))) {
      // UserImpl.watchIssue(i, current user)
      UserImpl user = (UserImpl) DnqUtils.getPersistentClassInstance(updatedBy, "User");

      // The User persistent class instance is looked up for the resident user, who is also passed
      // as the watcher.
      user.watchIssue(DnqUtils.cast(namedFacts.get("i"), "Issue"), updatedBy);

      // The commit happens only in this branch; when no watch is added, nothing is committed here.
      DnqUtils.getCurrentTransientSession().intermediateCommit();
    }
  }

  public Rule getRule() {
    return this.rule;
  }

}

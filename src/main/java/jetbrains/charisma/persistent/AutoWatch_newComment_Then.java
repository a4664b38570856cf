/*
 * Runs when the newComment condition matches and takes the comment bound as c. Unless the
 * comment's author is the issue's reporter or one of its assignees, it makes the author watch the
 * issue. It then commits the work done so far in the current transient session.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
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

public class AutoWatch_newComment_Then implements Then {
  Rule rule;

  public AutoWatch_newComment_Then(Rule rule) {
    super();
    this.rule = rule;
  }

  public void run(Map<String, Object> namedFacts, WorkingMemory workingMemory) {
    // The fact bound as c by the matching condition is cast back to IssueComment each time it is
    // used here.
    Entity commentAuthor = AssociationSemantics.getToOne(DnqUtils.cast(namedFacts.get("c"), "IssueComment"), "author");
    Entity issue = ((IssueCommentImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(namedFacts.get("c"), "IssueComment"), "IssueComment")).getIssue(DnqUtils.cast(namedFacts.get("c"), "IssueComment"));
    // Authors who are the reporter or an assignee are skipped, so only other commenters are added
    // as watchers.
    if (EntityOperations.equals(commentAuthor, AssociationSemantics.getToOne(issue, "reporter")) || QueryOperations.contains(IssueAssigneeService.getIssueAssignees(issue), commentAuthor)) {
      return;
    }
    ((UserImpl) DnqUtils.getPersistentClassInstance(commentAuthor, "User")).watchIssue(issue, commentAuthor);
    DnqUtils.getCurrentTransientSession().intermediateCommit();
  }

  public Rule getRule() {
    return rule;
  }
}

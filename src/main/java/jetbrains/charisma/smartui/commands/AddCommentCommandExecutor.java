/*
 * Adds a comment to the issue as the command's effect. The current user is the author, and the
 * issue is set as the comment's thread. The comment is visible only to a group when one is given.
 */
package jetbrains.charisma.smartui.commands;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.gtext.runtime.BaseHtmlStringUtil;

/**
 * Adds a comment of the current user, visible to the given group only when one is given.
 */
public class AddCommentCommandExecutor extends BaseCommandExecutor {
  private final String comment;
  private final Entity permittedGroup;

  public AddCommentCommandExecutor(String comment, Entity permittedGroup) {
    this.comment = comment;
    this.permittedGroup = permittedGroup;
  }

  public void execute(Entity issue) {
    // A null comment, or one that is only whitespace, changes nothing, so running the command then
    // adds no empty comment.
    if (comment == null || comment.trim().length() == 0) {
      return;
    }
    Entity created = IssueCommentImpl.constructor(comment, CurrentUserResidence.getResident(), issue);
    // The new comment is linked to the same issue as its thread.
    DirectedAssociationSemantics.setToOne(created, "threadIssue", issue);
    // Without a group, permittedGroup is not set on the new comment.
    if (permittedGroup != null) {
      DirectedAssociationSemantics.setToOne(created, "permittedGroup", permittedGroup);
    }
  }

  public String getPresentation() {
    // The comment is HTML-escaped because the presentation is HTML and wraps the text in an <i>
    // element.
    return "Add comment <i>" + BaseHtmlStringUtil.html(comment) + "</i>";
  }

  public String getDebugDescription() {
    return "comment " + comment;
  }
}

package jetbrains.charisma.rest;

import jetbrains.charisma.persistent.IssueCommentImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The current user may do the operation on the comment (authors on their own ones); otherwise 403.
 */
public class IsCommentAccessibleSecurityConstraint {
  private IsCommentAccessibleSecurityConstraint() {
  }

  public static void check(Entity comment, Entity operation) {
    if (!(((IssueCommentImpl) DnqUtils.getPersistentClassInstance(comment, "IssueComment")).isAccessible(operation, comment))) {
      throw new ForbiddenException("You have no rights to " + RestUtil.getOperationName(operation) + " comment [" + comment.toIdString() + "].");
    }
  }
}

/*
 * Throws ForbiddenException unless the Issue persistent class reports the issue accessible for the
 * operation. The message names the operation in lower case and the issue by its readable id.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The current user may do the operation (READ, UPDATE, DELETE...) on the issue; otherwise 403.
 */
public class IsIssueAccessibleSecurityConstraint {
  private IsIssueAccessibleSecurityConstraint() {
  }

  public static void check(Entity issue, Entity operation) {
    // Unlike HasPermissionSecurityConstraint, no login check runs before this one.
    if (!(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(operation, issue))) {
      throw new ForbiddenException("You have no rights to " + RestUtil.getOperationName(operation) + " issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "].");
    }
  }
}

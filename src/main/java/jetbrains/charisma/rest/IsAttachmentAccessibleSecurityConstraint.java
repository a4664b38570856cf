/*
 * Guards operations on one attachment of one issue in two steps. It first checks membership in the
 * issue's attachments, so an attachment from another issue ends with 404 before any rights are
 * asked. It then calls IssueAttachmentImpl.checkAccess for the operation, which gives 403.
 * Messages name the attachment by its toIdString and the issue by its readable id.
 */
package jetbrains.charisma.rest;

import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The attachment must belong to the issue (404 otherwise), and the current user may do the
 * operation on it (403 otherwise).
 */
public class IsAttachmentAccessibleSecurityConstraint {
  private IsAttachmentAccessibleSecurityConstraint() {
  }

  public static void check(Entity issue, Entity attachment, Entity operation) {
    // contains walks the issue's attachments and compares each with the given entity.
    if (!(Sequence.<Entity>fromIterable(((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getAttachments(issue)).contains(attachment))) {
      throw new RESTNotFoundException("Attachment [" + attachment.toIdString() + "] not found in issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "].");
    }
    // Reached only when the attachment belongs to the issue; checkAccess decides by the operation.
    if (!(IssueAttachmentImpl.checkAccess(attachment, operation))) {
      throw new ForbiddenException("You have no rights to " + RestUtil.getOperationName(operation) + " attachment [" + attachment.toIdString() + "].");
    }
  }
}

package jetbrains.charisma.rest;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueAttachmentImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * The current user may attach files to the issue. Naming another author or a creation time, as an
 * import does, is for application administrators only.
 */
public class CanAttachSecurityConstraint {
  private CanAttachSecurityConstraint() {
  }

  public static void check(Entity issue, String authorLogin, Long created) {
    if (!(IssueAttachmentImpl.canCreateAttachment(issue))) {
      throw new ForbiddenException("You have no rights to attach files to issue [" + ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).getId(issue) + "].");
    }
    if ((authorLogin != null || created != null) && !(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()))) {
      throw new ForbiddenException(RestUtil.createSecurityErrorMessage(PermissionImpl.ADMIN_APP.get()));
    }
  }
}

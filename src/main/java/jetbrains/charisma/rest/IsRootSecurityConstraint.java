package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Only an administrator of the whole application (the ADMIN_APP permission, which root holds).
 */
public class IsRootSecurityConstraint {
  private IsRootSecurityConstraint() {
  }

  public static void check() {
    // AdminSetupResource checks before it opens its session: then the check reads in its own.
    boolean own = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("isRoot");
    try {
      HasPermissionSecurityConstraint.check(PermissionImpl.ADMIN_APP.get(), null);
    } finally {
      if (own) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}

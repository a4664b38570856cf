/*
 * Allows the call on self-managed installs only for root; on hosted installs, it requires a valid
 * secret key and otherwise throws ForbiddenException.
 */
package jetbrains.charisma.smartadmin.rest;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.charisma.rest.IsRootSecurityConstraint;
import jetbrains.mps.webr.rpc.rest.runtime.ForbiddenException;

public class CompositeMustBeRootOrSecretKeySecurityConstraint {

  public static void check(String secretKey) {
    if (!ConfigurationUtil.isYoutrackHosted()) {
      IsRootSecurityConstraint.check();
    } else {
      if (!ConfigurationUtil.isSecretKeyOk(secretKey)) {
        throw new ForbiddenException();
      }
    }
  }

}

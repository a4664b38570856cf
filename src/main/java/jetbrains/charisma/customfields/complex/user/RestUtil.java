/*
 * Builds the REST address of a users bundle from its stored name.
 */
package jetbrains.charisma.customfields.complex.user;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class RestUtil {
  /**
   * admin/customfield/userBundle/<bundle name>
   */
  public static UrlUtil.Url getRestUrl(Entity usersBundle) {
    // The bundle's name is the last path segment, after "admin", "customfield" and the bundle
    // parameter name.
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", UsersBundleImpl.BUNDLE_PARAMETER_NAME, (String) PrimitiveAssociationSemantics.get(usersBundle, "name", String.class, null)));
  }
}

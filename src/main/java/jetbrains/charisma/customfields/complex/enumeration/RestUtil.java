/*
 * Builds a bundle's REST URL from the path segments admin, customfield, bundle and the bundle's
 * name property.
 */
package jetbrains.charisma.customfields.complex.enumeration;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class RestUtil {
  public static UrlUtil.Url getRestUrl(final Entity _this) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "bundle", (String) PrimitiveAssociationSemantics.get(_this, "name", String.class, null)));
  }
}

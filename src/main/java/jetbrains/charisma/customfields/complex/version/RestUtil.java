/*
 * Builds a version bundle's REST URL from the path segments admin, customfield and versionBundle
 * plus the bundle's name property.
 */
package jetbrains.charisma.customfields.complex.version;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class RestUtil {
  public static UrlUtil.Url getRestUrl(Entity bundle) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "versionBundle", PrimitiveAssociationSemantics.<String>get(bundle, "name", String.class, null)));
  }
}

/*
 * Builds the REST URL of an owned-field bundle from the path segments admin, customfield and
 * ownedFieldBundle, followed by the bundle's "name" property.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class RestUtil {

  public static UrlUtil.Url getRestUrl(Entity ownedFieldBundles) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "ownedFieldBundle", (java.lang.String) PrimitiveAssociationSemantics.get(ownedFieldBundles, "name", String.class, null)));
  }
}

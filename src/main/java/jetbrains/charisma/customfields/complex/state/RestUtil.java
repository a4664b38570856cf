/*
 * Builds the REST url of a states bundle from the path segments admin, customfield and
 * stateBundle, followed by the bundle's name.
 */
package jetbrains.charisma.customfields.complex.state;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class RestUtil {
  /**
   * admin/customfield/stateBundle/<bundle name>
   */
  public static UrlUtil.Url getRestUrl(Entity statesBundle) {
    return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "stateBundle", (String) PrimitiveAssociationSemantics.get(statesBundle, "name", String.class, null)));
  }
}

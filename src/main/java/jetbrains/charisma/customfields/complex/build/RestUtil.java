/*
 * Builds a bundle's REST URL from the path segments "admin", "customfield", "buildBundle" and the
 * entity's "name" property.
 */
package jetbrains.charisma.customfields.complex.build;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

import webr.framework.url.UrlUtil;

public class RestUtil {

    public static UrlUtil.Url getRestUrl(Entity buildsBundle) {
        return UrlUtil.getRestUri(UrlUtil.getRestPathUri("admin", "customfield", "buildBundle", (String) PrimitiveAssociationSemantics.get(buildsBundle, "name", String.class, null)));
    }
}

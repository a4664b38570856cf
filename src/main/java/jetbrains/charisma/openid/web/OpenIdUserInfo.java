/*
 * Shows the user info only when the global OpenID settings flag "enabled" is true and at least one
 * OpenIdUserData entity has its user link equal to the given user; because of the &&, the query
 * runs only when the flag is true.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.charisma.plugins.UserInfo;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OpenIdUserInfo extends UserInfo {
  @Override
  public boolean showInfo(Entity user) {
    return (Boolean) PrimitiveAssociationSemantics.get(OpenIdSettingsImpl.getGlobal(), "enabled", Boolean.class, null) && !QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", user)));
  }
}

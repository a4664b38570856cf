/*
 * Reads and writes two notification switches stored as Boolean properties on a given entity, each
 * with its own default when unset.
 */
package jetbrains.charisma.teamcity.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.exodus.database.Entity;

public class TCIntegrationMethods {
  public static Boolean isCCCNotificationsEnabled(Entity _this) {
    Boolean stored = (Boolean) PrimitiveAssociationSemantics.get(_this, "tcCCCNotificationsEnabled", null);
    // An unset property reads as false, so CCC notifications stay off until enabled.
    return stored == null ? false : stored;
  }

  public static void setCCCNotificationsEnabled(Entity _this, Boolean enabled) {
    PrimitiveAssociationSemantics.set(_this, "tcCCCNotificationsEnabled", enabled);
  }

  public static Boolean isFixInBuildNotificationsEnabled(Entity _this) {
    Boolean stored = (Boolean) PrimitiveAssociationSemantics.get(_this, "tcFixInBuildNotificationsEnabled", null);
    // Unlike the CCC switch, an unset value defaults to true.
    return stored == null ? true : stored;
  }

  public static void setFixInBuildNotificationsEnabled(Entity _this, Boolean enabled) {
    PrimitiveAssociationSemantics.set(_this, "tcFixInBuildNotificationsEnabled", enabled);
  }
}

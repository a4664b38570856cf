/*
 * Stores the single global LDAP server settings entity and the rules for reading it. On run it
 * registers itself and an enum container with DnqUtils under the type name "LdapServerSettings".
 * The container has one constant, GLOBAL. The UI reads GLOBAL and passes it back in as _this.
 * enabled needs both the LDAP license flag and the stored flag. showAdvanced depends on the two
 * advanced string fields. USER_DATA_CREATOR hands creation of per-login user data to
 * LdapUserDataImpl.
 */
package jetbrains.charisma.ldap.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

public class LdapServerSettingsImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "LdapServerSettings";

  /**
   * Lists GLOBAL as the only constant and references no other enums, so the global settings entity
   * is the only instance.
   */
  public static final EnumConst.Container __CONTAINER__ = new EnumConst.Container() {

    public final EnumConst[] getAll() {
      return new EnumConst[]{GLOBAL};
    }

    public final EnumConst.Container[] getReferencedEnums() {
      return new EnumConst.Container[]{};
    }

    public void initStaticVariables() {
    }
  };

  /**
   * update runs updateConstructor, which has an empty body, so updating GLOBAL sets no fields
   * here.
   */
  public static final EnumConst GLOBAL = new EnumConst("GLOBAL", "LdapServerSettings", __CONTAINER__) {

    @Override
    public final void update(Entity e) {
      updateConstructor(e);
    }
  };
  /**
   * Creates an LdapUserData entity for a login and user. It goes through
   * LdapUserDataImpl.constructor, so that class must already be registered.
   */
  public static final _FunctionTypes._return_P2_E0<? extends Entity, ? super String, ? super Entity> USER_DATA_CREATOR = new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {
    public Entity invoke(String login, Entity user) {
      return LdapUserDataImpl.constructor(login, user);
    }
  };

  private static final String __CLASS_SIMPLE_NAME__ = "LdapServerSettings";


  @Override
  public void run() {

    // Both registrations share one type key, so lookups of the class instance and of its enum
    // constants resolve through the same name.
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
    DnqUtils.setPersistentEnumContainer(__ENTITY_TYPE__, __CONTAINER__);
  }

  private static void updateConstructor(Entity entity) {
  }

  public boolean available(Entity _this) {
    // Depends only on the license, not on _this, so every settings entity gets the same answer.
    return CharismaLicenseChecker.checkFlag(LicenseFlags.LDAP_INTEGRATION);
  }

  public boolean enabled(Entity _this) {
    // The && stops early: without the license flag the stored "enabled" value is never read and
    // the result is false.
    return available(_this) && ((Boolean) PrimitiveAssociationSemantics.get(_this, "enabled", Boolean.class, null));
  }

  public void setEnabled(boolean _enabled, Entity _this) {
    PrimitiveAssociationSemantics.set(_this, "enabled", _enabled, Boolean.class);
  }

  public boolean showAdvanced(Entity _this) {
    // isNotEmpty treats null and "" alike. For example, formatDN null and loginQuery
    // "(uid=$login$)" gives true, while both empty gives false.
    return StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(_this, "formatDN", String.class, null)) || StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(_this, "loginQuery", String.class, null));
  }

}

package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for the one "OpenIdSettings" entity: whether OpenID log-in is on (off at first)
 * and which providers are offered ("enabledDescriptors").
 */
public class OpenIdSettingsImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "OpenIdSettings";

  public OpenIdSettingsImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  @Override
  protected Entity _constructor(String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "enabled", false, Boolean.class);
    return entity;
  }

  /**
   * The settings, made on first use.
   */
  public static Entity getGlobal() {
    synchronized (OpenIdSettingsImpl.class) {
      Entity settings = QueryOperations.getFirst(QueryOperations.queryGetAll(__ENTITY_TYPE__));
      if (EntityOperations.equals(settings, null)) {
        settings = ((OpenIdSettingsImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
      }
      return settings;
    }
  }

  /**
   * Links an outside OpenID identifier (through the provider url) to a user.
   */
  public static _FunctionTypes._return_P2_E0<Entity, String, Entity> getUserDataCreator(final String identifier, final Entity opUrl) {
    return new _FunctionTypes._return_P2_E0<Entity, String, Entity>() {
      public Entity invoke(String login, Entity user) {
        return OpenIdUserDataImpl.constructor(login, user, identifier, opUrl);
      }
    };
  }
}

package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Persistent class for "OpenIdOpURL" entities: the end-point url of an OpenID provider that users
 * logged in through, stored once per url.
 */
public class OpenIdOpURLImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "OpenIdOpURL";

  public OpenIdOpURLImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String url, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "url", url, String.class);
    return entity;
  }

  /**
   * The entity for the url, made when it is new.
   */
  public static Entity getOpURL(String url) {
    Entity result = QueryOperations.getFirst(QueryOperations.query(null, __ENTITY_TYPE__, new PropertyEqual("url", url)));
    if (EntityOperations.equals(result, null)) {
      result = ((OpenIdOpURLImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(url, __ENTITY_TYPE__);
    }
    return result;
  }
}

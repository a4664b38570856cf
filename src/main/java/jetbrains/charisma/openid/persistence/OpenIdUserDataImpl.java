/*
 * Creates and links persistent OpenIdUserData entities. The static constructor fetches the
 * instance that run registered under the entity type name and calls its _constructor. That method
 * builds the base user data, then sets the openId string and the opUrl link. reassign moves an
 * entry to another user only when that user has none yet.
 */
package jetbrains.charisma.openid.persistence;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.authentication.BaseUserDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class OpenIdUserDataImpl extends BaseUserDataImpl {
  private static String __ENTITY_TYPE__ = "OpenIdUserData";

  public OpenIdUserDataImpl() {
  }

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(String login, Entity user, String openId, Entity opUrl, String _entityType_) {
    Entity entity = super._constructor(login, user, _entityType_);
    PrimitiveAssociationSemantics.set(entity, "openId", openId, String.class);
    DirectedAssociationSemantics.setToOne(entity, "opUrl", opUrl);
    return entity;
  }

  public void reassign(Entity to, Entity entity) {
    // The move is skipped if any OpenIdUserData already links to the target user, so this method
    // never gives that user a second entry.
    if(QueryOperations.isEmpty(QueryOperations.query(null, "OpenIdUserData", new LinkEqual("user", to)))) {
      DirectedAssociationSemantics.setToOne(entity, "user", to);
    }

  }

  public static Entity constructor(String login, Entity user, String openId, Entity opUrl) {
    return ((OpenIdUserDataImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(login, user, openId, opUrl, __ENTITY_TYPE__);
  }

}

package jetbrains.charisma.authentication;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import jetbrains.exodus.database.Entity;

/**
 * Base of the "BaseUserData" entities that tie a user to an outside account (LDAP, OpenID, the
 * imported tracker): the outside login and the user.
 */
public abstract class BaseUserDataImpl extends BasePersistentClassImpl {
  protected Entity _constructor(String login, Entity user, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "login", login, String.class);
    DirectedAssociationSemantics.setToOne(entity, "user", user);
    return entity;
  }

  /**
   * Moves the outside account to another user, when two users are merged.
   */
  public void reassign(Entity to, Entity _this) {
    DirectedAssociationSemantics.setToOne(_this, "user", to);
  }
}

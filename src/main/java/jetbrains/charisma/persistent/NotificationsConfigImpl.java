/*
 * Persistent logic for a notifications configuration entity that holds mail and jabber settings.
 * run registers this instance for the NotificationsConfig type, constructor creates new entities
 * through that registered instance, and getInstance fetches the bean named notificationsConfig.
 * isPropertyRequired ties the jabber and SMTP fields to their enable flags. The two check methods
 * fill in defaults only when their channel is enabled.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class NotificationsConfigImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "NotificationsConfig";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Adds nothing to the inherited constructor; the entity is returned exactly as built.
   */
  protected Entity _constructor(String entityType) {
    Entity ref = super._constructor(entityType);

    return ref;
  }

  /**
   * Each jabber field follows enableJabber and each SMTP field follows enableSmtp; for example,
   * with enableSmtp true, smtpHost is required. Any other property name is never required.
   */
  public boolean isPropertyRequired(String propName, Entity entity) {
    if (propName.equals("jabberLogin")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (propName.equals("jabberPassword")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (propName.equals("jabberPort")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (propName.equals("jabberServer")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null);
    }
    if (propName.equals("smtpFrom")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
    }
    if (propName.equals("smtpHost")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
    }
    if (propName.equals("smtpPort")) {
      return (Boolean) PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null);
    }
    return false;
  }

  public void checkMailDeafults(Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "enableSmtp", Boolean.class, null)) {
      // A port of zero or less is replaced by 25, and a positive port is kept.
      if (((Integer) PrimitiveAssociationSemantics.get(entity, "smtpPort", Integer.class, null)) <= 0) {
        PrimitiveAssociationSemantics.set(entity, "smtpPort", 25, Integer.class);
      }
      // A missing mail protocol defaults to the plain SMTP enum entity.
      if (EntityOperations.equals(AssociationSemantics.getToOne(entity, "mailProtocol"), null)) {
        DirectedAssociationSemantics.setToOne(entity, "mailProtocol", MailSendProtocolImpl.SMTP.get());
      }
    }
  }

  public void checkJabberDefaults(Entity entity) {
    if ((Boolean) PrimitiveAssociationSemantics.get(entity, "enableJabber", Boolean.class, null)) {
      // Only a null server is replaced with the default host; an empty string is kept as it is.
      if ((String) PrimitiveAssociationSemantics.get(entity, "jabberServer", String.class, null) == null) {
        PrimitiveAssociationSemantics.set(entity, "jabberServer", "talk.google.com", String.class);
      }

      // A port of zero or less becomes 5222, and a positive port is kept.
      if (((Integer) PrimitiveAssociationSemantics.get(entity, "jabberPort", Integer.class, null)) <= 0) {
        PrimitiveAssociationSemantics.set(entity, "jabberPort", 5222, Integer.class);
      }
    }
  }

  public static Entity constructor() {
    // Looks up the instance that run registered, so run must have been called before any entity is
    // constructed.
    return ((NotificationsConfigImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(__ENTITY_TYPE__);
  }

  /**
   * Returns the bean registered under notificationsConfig instead of querying entities.
   */
  public static Entity getInstance() {
    return (Entity) ServiceLocator.getBean("notificationsConfig");
  }
}

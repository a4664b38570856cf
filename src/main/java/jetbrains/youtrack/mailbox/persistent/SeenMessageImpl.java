/*
 * Records each fetched mail message that a mailbox has processed, together with its outcome, as a
 * SeenMessage entity linked to that mailbox. Each public outcome method (issue created, comment
 * created, banned user, no permissions, command failed) goes through createSeenMessage. That
 * method reuses the mailbox's existing record for the same message id or creates a new one, clears
 * the previous outcome fields and sets the status. The calling method then fills in whichever
 * issue, comment and user login apply.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import javax.mail.MessagingException;

import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.mailbox.fetch.FetchedMessage;

public class SeenMessageImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "SeenMessage";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Stores the message id, receive date and sender email, then adds the new entity to the
   * mailbox's seenMessages link. That link is what findMessage later searches, so a record outside
   * it would never be found again.
   */
  protected Entity _constructor(Entity mailbox, String id, Long date, String fromEmail, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    PrimitiveAssociationSemantics.set(entity, "id", id, String.class);
    PrimitiveAssociationSemantics.set(entity, "recieveDate", date);
    PrimitiveAssociationSemantics.set(entity, "fromEmail", fromEmail, String.class);
    DirectedAssociationSemantics.createToMany(mailbox, "seenMessages", entity);
    return entity;
  }

  /**
   * Private so that records are only made through createSeenMessage, which reuses an existing
   * record with the same id instead of adding a duplicate.
   */
  private static Entity constructor(Entity mailbox, String id, Long date, String fromEmail) {
    return ((SeenMessageImpl) DnqUtils.<SeenMessageImpl>getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(mailbox, id, date, fromEmail, __ENTITY_TYPE__);
  }

  public static Entity issueCreated(Entity mailbox, FetchedMessage message, Entity issue) throws MessagingException {
    Entity seenMessage = SeenMessageImpl.createSeenMessage(mailbox, message, SeenMessageStatusImpl.ISSUE_CREATED.get());
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", issue);
    // Stores the reporter's login; if that property is unset, the text "<no user>" is stored
    // instead.
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(issue, "reporter"), "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  public static Entity commentCreated(Entity mailbox, FetchedMessage message, Entity comment) throws MessagingException {
    Entity seenMessage = SeenMessageImpl.createSeenMessage(mailbox, message, SeenMessageStatusImpl.COMMENT_CREATED.get());
    // The issue is read from the comment, so both links point at the issue the comment belongs to.
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", AssociationSemantics.<Entity>getToOne(comment, "issue"));
    DirectedAssociationSemantics.setToOne(seenMessage, "comment", comment);
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.<String>get(AssociationSemantics.<Entity>getToOne(comment, "author"), "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  public static Entity fromBannedUser(Entity mailbox, FetchedMessage message, Entity user) throws MessagingException {
    Entity seenMessage = SeenMessageImpl.createSeenMessage(mailbox, message, SeenMessageStatusImpl.BANNED_USER.get());
    // Only the login is recorded for this outcome; the issue and comment stay cleared.
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  public static Entity noPermissionsUser(Entity mailbox, FetchedMessage message, Entity user) throws MessagingException {
    Entity seenMessage = SeenMessageImpl.createSeenMessage(mailbox, message, SeenMessageStatusImpl.NO_PERMISSIONS_USER.get());
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", PrimitiveAssociationSemantics.<String>get(user, "login", String.class, "<no user>"), String.class);
    return seenMessage;
  }

  public static Entity commandFailed(Entity mailbox, FetchedMessage message) throws MessagingException {
    // Only the status is set; issue, comment and login keep the empty values that
    // createSeenMessage gave them.
    return SeenMessageImpl.createSeenMessage(mailbox, message, SeenMessageStatusImpl.COMMAND_FAILED.get());
  }

  /**
   * Seeing the same message id again overwrites the earlier outcome. For example, a message first
   * saved as COMMAND_FAILED and later as ISSUE_CREATED ends with status ISSUE_CREATED, while the
   * id, date and sender from the first save are kept.
   */
  private static Entity createSeenMessage(Entity mailbox, FetchedMessage message, Entity status) throws MessagingException {
    Entity seenMessage = SeenMessageImpl.findMessage(mailbox, message.getId());
    if (EntityOperations.<Entity>equals(seenMessage, null)) {
      seenMessage = SeenMessageImpl.constructor(mailbox, message.getId(), message.getRecievedDate(), message.getFromEmail());
    }
    // Clearing these fields first stops a reused record from keeping an issue, comment or login
    // from an earlier outcome that the new outcome does not set.
    DirectedAssociationSemantics.setToOne(seenMessage, "issue", null);
    DirectedAssociationSemantics.setToOne(seenMessage, "comment", null);
    PrimitiveAssociationSemantics.set(seenMessage, "userLogin", null, String.class);
    DirectedAssociationSemantics.setToOne(seenMessage, "status", status);
    return seenMessage;
  }

  /**
   * Searches only this mailbox's seenMessages, so the same message id in another mailbox is a
   * separate record. Returns the first record whose id matches, or null when there is none, which
   * createSeenMessage uses as its signal to create a record.
   */
  public static Entity findMessage(Entity mailbox, String messageId) {
    return QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("SeenMessage", AssociationSemantics.<Entity>getToMany(mailbox, "seenMessages")), "SeenMessage", new PropertyEqual("id", messageId)));
  }
}

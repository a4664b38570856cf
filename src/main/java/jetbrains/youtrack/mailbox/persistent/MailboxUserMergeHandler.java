/*
 * Moves mailbox records from one user to another when two users are merged. Every MailRule whose
 * maintainer is the source user, and every DefaultUserPolicy and PredefinedUserPolicy whose user
 * is the source user, is re-linked to the target user.
 */
package jetbrains.youtrack.mailbox.persistent;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class MailboxUserMergeHandler implements UserMergeHandler {
  /**
   * Runs three separate query-and-relink passes, one per entity type. The from entity itself is
   * not changed here; only the links that point at it are moved.
   */
  public void handle(Entity from, final Entity into) {
    Sequence.fromIterable(QueryOperations.query(null, "MailRule", new LinkEqual("maintainer", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "maintainer", into);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "DefaultUserPolicy", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", into);
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "PredefinedUserPolicy", new LinkEqual("user", from))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        DirectedAssociationSemantics.setToOne(it, "user", into);
      }
    });
  }
}

/*
 * When one user is merged into another, every OwnedField whose "owner" link points at from is
 * relinked to into. Fields with other owners are untouched, and this handler does not change from
 * itself.
 */
package jetbrains.charisma.customfields.complex.ownedEnum;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.plugins.UserMergeHandler;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class OwnedFieldUserMergeHandler implements UserMergeHandler {

  public OwnedFieldUserMergeHandler() {
  }

  public void handle(final Entity from, final Entity into) {
    Sequence.fromIterable(QueryOperations.query(null, "OwnedField", new LinkEqual("owner", from))).visitAll(new IVisitor<Entity>() {
      public void visit(jetbrains.exodus.database.Entity it) {
        // Only the owner link is replaced, so each field keeps its bundle, name and ordinal.
        DirectedAssociationSemantics.setToOne(it, "owner", into);
      }
    });
  }
}

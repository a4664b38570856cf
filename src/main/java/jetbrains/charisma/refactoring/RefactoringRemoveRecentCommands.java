/*
 * Deletes every RecentCommand entity and records the refactoring as applied. It runs only when the
 * inherited applicability check passes and the stored metadata version is below 101.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveRecentCommands extends Refactoring {

  @Override
  public boolean shouldApply(Entity applicationMetaData) {
    // Both conditions must hold. With version 100 it applies, provided the inherited check passes;
    // with version 101 or higher it is skipped.
    return super.shouldApply(applicationMetaData) &&
      PrimitiveAssociationSemantics.<Integer>get(applicationMetaData, "version", Integer.class, null) < 101;
  }

  @Override
  public void apply(Entity applicationMetaData) {
    // queryGetAll returns every RecentCommand, and each one is removed in a single pass with no
    // batching.
    Sequence.fromIterable(QueryOperations.queryGetAll("RecentCommand")).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        EntityOperations.remove(it);
      }
    });
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}

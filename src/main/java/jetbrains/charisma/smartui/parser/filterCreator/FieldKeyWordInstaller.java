/*
 * A base for installers that register field names as keywords in the CATEGORY tree while receiving
 * entity events. Every entity event listed here is a no-op, so subclasses decide which events to
 * act on. Each field is keyed by its first alias only. Nodes removed from the tree are flagged
 * through their expired field.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.charisma.smartui.keyword.BaseField;
import jetbrains.charisma.smartui.keyword.FieldAlias;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

public abstract class FieldKeyWordInstaller<F extends BaseField, N extends BaseFieldNode, E extends Entity> extends KeyWordInstaller<F, N> implements IEntityListener<E> {
  public FieldKeyWordInstaller() {
    // Category keywords are singular and all share the CATEGORY tree key.
    super("CATEGORY", false);
  }

  @Override
  public void addedSyncBeforeConstraints(E added) {
  }

  @Override
  public void updatedSyncBeforeConstraints(E old, E current) {
  }

  @Override
  public void removedSyncBeforeConstraints(E removed) {
  }

  @Override
  public void addedSync(E added) {
  }

  @Override
  public void updatedSync(E old, E current) {
  }

  @Override
  public void removedSync(E removed) {
  }

  @Override
  public void removedAsync(E removed) {
  }

  @Override
  public void addedSyncBeforeFlush(E added) {
  }

  @Override
  public void updatedSyncBeforeFlush(E old, E current) {
  }

  @Override
  protected Iterable<Tuples._2<String, Integer>> getKey(F field) {
    // Only the first alias becomes the key, paired with the integer 0.
    return Sequence.singleton(MultiTuple.<String, Integer>from(((FieldAlias) Sequence.fromIterable(field.getAliases()).first()).getAlias(), Integer.valueOf(0)));
  }

  @Override
  protected void processRemoved(Iterable<N> nodes) {
    Sequence.fromIterable(nodes).visitAll(new IVisitor<N>() {
      public void visit(N it) {
        // Sets the expired flag on each node removed from the tree.
        it.expired = true;
      }
    });
  }
}

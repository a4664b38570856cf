/*
 * A base for installers that keep a keyword tree in step with persistent entities through entity
 * events. Additions are applied in addedAsync and removals in removedSyncBeforeFlush. Updates are
 * applied in updatedSync, as a remove of the old entity followed by an add of the current one, but
 * only when requiresUpdate returns true. Every other event is a no-op. listen does nothing here
 * and is left for subclasses to register with.
 */
package jetbrains.charisma.smartui.parser.filterCreator;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.events.IEntityListener;

@SuppressWarnings("UnusedDeclaration")
public abstract class EntityKeyWordInstaller<T extends Entity, V> extends KeyWordInstaller<T, V> implements IEntityListener<T> {
  public EntityKeyWordInstaller(String treeKey, boolean plural) {
    super(treeKey, plural);
  }

  protected abstract boolean requiresUpdate(T old, T current);

  @Override
  public void addedSyncBeforeConstraints(T added) {
  }

  @Override
  public void updatedSyncBeforeConstraints(T old, T current) {
  }

  @Override
  public void removedSyncBeforeConstraints(T removed) {
  }

  @Override
  public void addedSync(T added) {
  }

  @Override
  public void addedAsync(T added) {
    add(added);
  }

  @Override
  public void updatedSync(T old, T current) {
    if (requiresUpdate(old, current)) {
      // The old keys are removed first so that a changed option text does not leave the old
      // keyword behind; add then inserts the current keys.
      remove(old);
      add(current);
    }
  }

  @Override
  public void updatedAsync(T old, T current) {
  }

  @Override
  public void removedSyncBeforeFlush(T removed) {
    remove(removed);
  }

  @Override
  public void removedSync(T removed) {
  }

  @Override
  public void removedAsync(T removed) {
  }

  @Override
  public void addedSyncBeforeFlush(T added) {
  }

  @Override
  public void updatedSyncBeforeFlush(T old, T current) {
  }

  protected void remove(T entity) {
    Iterable<Tuples._2<String, Integer>> keyPairs = getKey(entity);
    // Each key the entity maps to is removed, and stored values are matched with the subclass
    // predicate; the integer in each key pair is not used here.
    for (Tuples._2<String, Integer> key : Sequence.fromIterable(keyPairs)) {
      remove(treeKey, key._0(), createParamPredicate(entity), plural);
    }
  }

  public void listen() {
  }

  protected abstract IPredicate<V> createParamPredicate(T entity);
}

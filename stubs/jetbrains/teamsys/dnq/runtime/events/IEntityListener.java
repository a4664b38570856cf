// Stand-in for the entity store's entity events: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.database.Entity;

/**
 * Hears about added, updated and removed entities. Sync methods run in the flushing session: the
 * "before flush" ones first, the "before constraints" ones before the constraints are checked; async ones run after the commit,
 * on the events thread in a session of their own.
 */
public interface IEntityListener<T extends Entity> {
  void addedSyncBeforeFlush(T added);

  void updatedSyncBeforeFlush(T old, T current);

  void removedSyncBeforeFlush(T removed);

  void addedSyncBeforeConstraints(T added);

  void addedSync(T added);

  void addedAsync(T added);

  void updatedSyncBeforeConstraints(T old, T current);

  void updatedSync(T old, T current);

  void updatedAsync(T old, T current);

  void removedSyncBeforeConstraints(T removed);

  void removedSync(T removed);

  void removedAsync(T removed);
}

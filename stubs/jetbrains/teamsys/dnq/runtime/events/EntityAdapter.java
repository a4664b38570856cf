// Stand-in for the entity store's entity events: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.events;

import jetbrains.exodus.database.Entity;

/** A listener that ignores every event; subclasses override the ones they want. */
public class EntityAdapter<T extends Entity> implements IEntityListener<T> {
  public EntityAdapter() {
  }

  public void addedSyncBeforeFlush(T added) {
  }

  public void updatedSyncBeforeFlush(T old, T current) {
  }

  public void removedSyncBeforeFlush(T removed) {
  }

  public void addedSyncBeforeConstraints(T added) {
  }

  public void addedSync(T added) {
  }

  public void addedAsync(T added) {
  }

  public void updatedSyncBeforeConstraints(T old, T current) {
  }

  public void updatedSync(T old, T current) {
  }

  public void updatedAsync(T old, T current) {
  }

  public void removedSyncBeforeConstraints(T removed) {
  }

  public void removedSync(T removed) {
  }

  public void removedAsync(T removed) {
  }
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.Set;

/** Hears about the changes of each flush and commit of transient sessions. */
public interface TransientStoreSessionListener {
  void flushed(Set<TransientEntityChange> changedEntities);

  void commited(Set<TransientEntityChange> changedEntities);

  void beforeFlush(Set<TransientEntityChange> changedEntities);

  void beforeFlushAfterConstraintsCheck(Set<TransientEntityChange> changedEntities);
}

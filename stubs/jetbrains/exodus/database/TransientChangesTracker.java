// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.Set;

/** The changes a session holds, before it flushes them. */
public interface TransientChangesTracker {
  TransientEntityChange getChangeDescription(TransientEntity entity);

  Set<TransientEntityChange> getChangesDescription();

  int getChangesCount();
}

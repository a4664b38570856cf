// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.exodus.database.PersistentEntityId;
import jetbrains.exodus.database.TransientChangesTracker;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.impl.TransientStoreSessionImpl;

/** The not yet flushed changes of one session. */
public class TransientChangesTrackerImpl implements TransientChangesTracker {
  private final TransientStoreSessionImpl session;

  public TransientChangesTrackerImpl(TransientStoreSessionImpl session) {
    this.session = session;
  }

  public TransientEntityChange getChangeDescription(TransientEntity entity) {
    EntityIdHolder id = new EntityIdHolder(entity);
    return id.id == null ? null : session.getChange(id.id);
  }

  public Set<TransientEntityChange> getChangesDescription() {
    Set<TransientEntityChange> result = new LinkedHashSet<TransientEntityChange>();
    for (PersistentEntityId id : session.getChangedIds()) {
      TransientEntityChange c = session.getChange(id);
      if (c != null) {
        result.add(c);
      }
    }
    return result;
  }

  public int getChangesCount() {
    return getChangesDescription().size();
  }

  private static final class EntityIdHolder {
    final PersistentEntityId id;

    EntityIdHolder(TransientEntity entity) {
      id = entity == null || !(entity.getId() instanceof PersistentEntityId) ? null : (PersistentEntityId) entity.getId();
    }
  }
}

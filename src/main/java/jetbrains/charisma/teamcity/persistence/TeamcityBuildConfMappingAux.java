/*
 * Tracks, per mapping entity, whether a run is in progress, plus a progress message and a state
 * message, for access from several threads. aquireRunLock and releaseRunLock form a non-blocking
 * guard: the first acquire for a mapping returns true, and later ones return false until release,
 * while isRunning reads the same set. Each collection has its own lock, so the three pieces of
 * state change independently, not together.
 */
package jetbrains.charisma.teamcity.persistence;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class TeamcityBuildConfMappingAux {
  /**
   * Mappings currently holding the run lock; entity equality decides whether two references mean
   * the same mapping.
   */
  private final Set<Entity> progress = SetSequence.fromSet(new HashSet<Entity>());
  private final Map<Entity, String> progressMessages = MapSequence.fromMap(new HashMap<Entity, String>());
  private final Map<Entity, String> stateMessages = MapSequence.fromMap(new HashMap<Entity, String>());

  public boolean isRunning(Entity mapping) {
    synchronized (progress) {
      return QueryOperations.contains(progress, mapping);
    }
  }

  /**
   * The check and the insert share one lock, so two threads cannot both get true for one mapping;
   * after a true result the caller must call releaseRunLock, or the mapping stays marked running.
   */
  boolean aquireRunLock(Entity mapping) {
    synchronized (progress) {
      if (QueryOperations.contains(progress, mapping)) {
        return false;
      }
      SetSequence.fromSet(progress).addElement(mapping);
      return true;
    }
  }

  void releaseRunLock(Entity mapping) {
    synchronized (progress) {
      SetSequence.fromSet(progress).removeElement(mapping);
    }
  }

  /**
   * Unlike setStateMessage, a null message is stored, and it reads back as the empty string.
   */
  public void setProgressMessage(Entity mapping, String message) {
    synchronized (progressMessages) {
      MapSequence.fromMap(progressMessages).put(mapping, message);
    }
  }

  public String getProgressMessage(Entity mapping) {
    synchronized (progressMessages) {
      String result = MapSequence.fromMap(progressMessages).get(mapping);
      return result == null ? "" : result;
    }
  }

  public void setStateMessage(Entity mapping, String message) {
    synchronized (stateMessages) {
      // A null message removes the entry, so getStateMessage then returns the empty string.
      if (message == null) {
        MapSequence.fromMap(stateMessages).removeKey(mapping);
      } else {
        MapSequence.fromMap(stateMessages).put(mapping, message);
      }
    }
  }

  public String getStateMessage(Entity mapping) {
    synchronized (stateMessages) {
      String result = MapSequence.fromMap(stateMessages).get(mapping);
      return result == null ? "" : result;
    }
  }
}

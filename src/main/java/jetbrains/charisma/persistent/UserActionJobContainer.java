/*
 * Keeps at most one queued UserActionJob per action name and entity tuple, so a repeated request
 * returns the pending job instead of queuing another. Jobs without entities live in a global map.
 * Others are keyed by a string built from the ids of all their entities, and are also indexed
 * under each single entity's key so callers can ask whether any job touches that entity. A
 * finished handler on each job removes these entries, and once no job remains for an entity it
 * runs the release handlers registered for that entity. Map updates happen under synchObject.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import jetbrains.exodus.core.execution.Job;
import jetbrains.exodus.core.execution.JobHandler;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IMapping;
import jetbrains.mps.internal.collections.runtime.IRightCombinator;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.backports.LinkedList;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BeanContainerAwareSingleThreadDelegatingJobProcessor;

public class UserActionJobContainer {
  /**
   * Guards the maps; removeJob, called from the finished handler, takes it too, so cleanup
   * serializes with new registrations.
   */
  private final Object synchObject = new Object();
  /**
   * Tuple key from getIdSuffix, then action name, then job.
   */
  private final Map<Object, Map<String, UserActionJob>> jobs = MapSequence.fromMap(new HashMap());
  private final Map<String, UserActionJob> globalJobs = MapSequence.fromMap(new HashMap());
  /**
   * Single-entity key, then the job name (action name plus tuple key), then the job, for every job
   * whose tuple contains that entity.
   */
  private final Map<Object, Map<String, UserActionJob>> dependency = MapSequence.fromMap(new HashMap());
  private final Map<Object, List<Runnable>> releaseHandlers = MapSequence.fromMap(new HashMap());
  private final Map<Runnable, String> handlerIds = MapSequence.fromMap(new HashMap());
  /**
   * Written by the job starting and finished handlers without taking the lock.
   */
  private String currentJobName = null;

  public UserActionJobContainer() {
  }

  public UserActionJob getOrCreateJob(Runnable action, final String actionName, Entity... param) {
    // Each entity adds "-" and its id string, or just "-" for null, so an empty array gives "" and
    // two entities give a key of the form "-x-y".
    final String id = getIdSuffix(param);
    // Null only when no entities are given, because every entity adds at least "-".
    final Iterable<Object> ids = StringUtils.isEmpty(id) ? null : getIdSuffixes(param);

    synchronized (synchObject) {
      Map<String, UserActionJob> jobMap;
      if (param.length == 0) {
        jobMap = globalJobs;
      } else {
        jobMap = MapSequence.fromMap(jobs).get(id);
        if (jobMap == null) {
          jobMap = (MapSequence.fromMap(new HashMap()));
          MapSequence.fromMap(jobs).put(id, jobMap);
        }
      }

      UserActionJob actionJob = MapSequence.fromMap(jobMap).get(actionName);

      // The lookup matches on action name and entities only, so a different Runnable passed for a
      // pending job is ignored.
      if (actionJob != null) {
        return actionJob;
      }

      // The job id joins the action name and tuple key; for example "sync" with key "-x-y" gives
      // "sync-x-y", and the same string names the job in the dependency maps.
      actionJob = new UserActionJob(action, actionName + id);
      MapSequence.fromMap(jobMap).put(actionName, actionJob);
      registerDependency(ids, actionName + id, actionJob);
      // For a global job, id is "", so null is passed and removeJob touches only globalJobs.
      actionJob.registerJobFinishedHandler(new JobHandler() {
        public void handle(Job job) {
          currentJobName = null;
          removeJob(StringUtils.isEmpty(id) ? null : id, ids, actionName);
        }
      });

      actionJob.registerJobStartingHandler(new JobHandler() {
        public void handle(Job job) {
          currentJobName = actionName;
        }
      });

      ((BeanContainerAwareSingleThreadDelegatingJobProcessor) ServiceLocator.getBean("userActionJobProcessor")).queue(actionJob);
      return actionJob;
    }
  }

  public boolean hasNotFinishedJobForParams(Entity... params) {
    if (params.length == 0) {
      return false;
    }

    boolean result;
    synchronized (synchObject) {
      final Map<String, UserActionJob> foundJobs = MapSequence.fromMap(jobs).get(getIdSuffix(params));
      // Counts QUEUED, EXECUTING and ERROR jobs still in the tuple's map.
      result = foundJobs != null && Sequence.fromIterable((Iterable<UserActionJob>) MapSequence.fromMap(foundJobs).values()).where(new IWhereFilter<UserActionJob>() {
        public boolean accept(UserActionJob it) {
          return it.getState() != UserActionJob.State.FINISHED;
        }
      }).isNotEmpty();
    }

    return result;
  }

  public boolean hasNotFinishedJobForEntity(final Entity param) {
    if (EntityOperations.equals(param, null)) {
      return false;
    }

    boolean result;
    synchronized (synchObject) {
      // Looks up "-" plus the entity id, the same form getIdSuffixes stores.
      final Map<String, UserActionJob> dependentJobs = MapSequence.fromMap(dependency).get(getIdSuffix(param));
      result = dependentJobs != null && Sequence.fromIterable((Iterable<UserActionJob>) MapSequence.fromMap(dependentJobs).values()).where(new IWhereFilter<UserActionJob>() {
        public boolean accept(UserActionJob it) {
          return it.getState() != UserActionJob.State.FINISHED;
        }
      }).isNotEmpty();
    }

    return result;
  }

  public Map<String, UserActionJob> getJobsForParams(Entity... params) {
    if (params.length == 0) {
      // Returns the live global map, read without the lock.
      return globalJobs;
    }

    synchronized (synchObject) {
      final Map<String, UserActionJob> foundJobs = MapSequence.fromMap(jobs).get(getIdSuffix(params));
      // A tuple with no jobs gets a fresh empty map, so changes to it do not reach the container.
      return foundJobs == null ? MapSequence.fromMap(new HashMap<String, UserActionJob>()) : foundJobs;
    }
  }

  private String getIdSuffix(Entity... param) {
    return Sequence.fromIterable(Sequence.fromArray(param)).foldRight(new StringBuilder(), new IRightCombinator<Entity, StringBuilder>() {
      public StringBuilder combine(Entity it, StringBuilder s) {
        return s.append('-').append(EntityOperations.equals(it, null) ? "" : it.toIdString());
      }
    }).toString();
  }

  /**
   * Builds one key per entity, each equal to what getIdSuffix gives for that entity alone, so
   * entity lookups and release handlers use the same strings.
   */
  private Iterable<Object> getIdSuffixes(Entity... param) {
    final List<Object> ids = ListSequence.fromList(new ArrayList<Object>());
    for (Entity p : param) {
      ListSequence.fromList(ids).addElement("-" + (EntityOperations.equals(p, null) ? "" : p.toIdString()));
    }
    return ids;
  }

  /**
   * Creates an inner map on first use for each entity key, then adds the job under its full name.
   */
  private void registerDependency(Iterable<Object> ids, final String actionName, UserActionJob job) {
    for (Object id : Sequence.fromIterable(ids)) {
      Map<String, UserActionJob> dependentJobs = MapSequence.fromMap(dependency).get(id);
      if (dependentJobs == null) {
        dependentJobs = (MapSequence.fromMap(new HashMap()));
        MapSequence.fromMap(dependency).put(id, dependentJobs);
      }
      MapSequence.fromMap(dependentJobs).put(actionName, job);
    }
  }

  private void unregisterDependency(Iterable<Object> ids, String actionName) {
    if (ids == null) {
      return;
    }

    for (Object id : Sequence.fromIterable(ids)) {
      // The inner map exists because registerDependency stored this same name under these same
      // ids.
      Map<String, UserActionJob> dependentJobs = MapSequence.fromMap(dependency).get(id);
      MapSequence.fromMap(dependentJobs).removeKey(actionName);

      // When the last job depending on an entity is gone, its release handlers run on the
      // processor thread while the lock is held, before the key is dropped.
      if (MapSequence.fromMap(dependentJobs).isEmpty()) {
        notifyReleaseHandlers(id);
        MapSequence.fromMap(dependency).removeKey(id);
      }
    }
  }

  private void removeJob(Object id, Iterable<Object> ids, String actionName) {
    synchronized (synchObject) {
      // Null marks a global job, which has no dependency entries.
      if (id == null) {
        MapSequence.fromMap(globalJobs).removeKey(actionName);
      } else {
        Map<String, UserActionJob> jobMap = MapSequence.fromMap(jobs).get(id);
        MapSequence.fromMap(jobMap).removeKey(actionName);
        if (MapSequence.fromMap(jobMap).isEmpty()) {
          MapSequence.fromMap(jobs).removeKey(id);
        }
        // Removes the same name (action name plus tuple key) that registerDependency stored.
        unregisterDependency(ids, actionName + id);
      }
    }
  }

  public String getCurrentJobName() {
    return currentJobName;
  }

  /**
   * Reads without the lock.
   */
  public boolean hasJobs() {
    return MapSequence.fromMap(jobs).any(new IWhereFilter<IMapping<Object, Map<String, UserActionJob>>>() {
      public boolean accept(IMapping<Object, Map<String, UserActionJob>> it) {
        return MapSequence.fromMap(it.value()).isNotEmpty();
      }
    });
  }

  public boolean hasGlobalJobs() {
    return MapSequence.fromMap(globalJobs).isNotEmpty();
  }

  public boolean hasGlobalJob(String jobName) {
    return MapSequence.fromMap(globalJobs).containsKey(jobName);
  }

  public void registerEntityReleaseHandler(final Entity entity, Runnable handler) {
    // Builds the key the same way as a single-entity dependency key, so the handler fires when
    // that entity's dependency map empties.
    String id = getIdSuffix(entity);
    synchronized (synchObject) {
      // Stores the key so the handler can later be unregistered by reference; registering it again
      // overwrites the stored key.
      MapSequence.fromMap(handlerIds).put(handler, id);

      List<Runnable> handlers = MapSequence.fromMap(releaseHandlers).get(id);
      if (handlers == null) {
        handlers = ListSequence.fromList(new LinkedList());
        MapSequence.fromMap(releaseHandlers).put(id, handlers);
      }
      ListSequence.fromList(handlers).addElement(handler);
    }
  }

  public void unregisterEntityReleaseHandler(Runnable handler) {
    synchronized (synchObject) {
      // Lists are not cleared after notification, so a handler runs every time that entity's
      // dependency map empties, until it is unregistered.
      String id = MapSequence.fromMap(handlerIds).get(handler);
      List<Runnable> handlers = MapSequence.fromMap(releaseHandlers).get(id);
      if (handlers != null) {
        ListSequence.fromList(handlers).removeElement(handler);
      }
    }
  }

  private void notifyReleaseHandlers(Object id) {
    List<Runnable> handlers = MapSequence.fromMap(releaseHandlers).get(id);
    if (handlers != null) {
      for (Runnable handler : ListSequence.fromList(handlers)) {
        handler.run();
      }
    }
  }
}

// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package com.jetbrains.teamsys.dnq.database;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Base of the persistent classes: one instance per entity type, registered by run() with
 * DnqUtils. The store calls the hooks below when entities of the type are flushed or removed.
 */
public abstract class BasePersistentClassImpl implements Runnable {

  protected BasePersistentClassImpl() {
  }

  /** Makes a new entity of the type in the current session. */
  protected Entity _constructor(String entityType) {
    TransientStoreSession s = DnqUtils.getCurrentTransientSession();
    if (s == null) {
      throw new IllegalStateException("Can't create " + entityType + " outside of a transient session");
    }
    return s.newEntity(entityType);
  }

  /** Runs before each flush that changes the entity; a subclass checks or completes it here. */
  public void executeBeforeFlushTrigger(Entity entity) {
  }

  /** Runs in each flush that changes the entity, before the listeners that run the workflow rules. */
  public void beforeWorkflow(Entity entity) {
  }

  /** Runs in each flush that changes the entity, after the listeners that run the workflow rules. */
  public void afterWorkflow(Entity entity) {
  }

  /** Runs when the entity is removed, before its children go. */
  public void destructor(Entity entity) {
  }

  /** Whether a flush should keep the entity's previous state as a history version. */
  public boolean evaluateSaveHistoryCondition(Entity entity) {
    return false;
  }

  /** Runs when a flush keeps a history version of the entity. */
  public void saveHistoryCallback(Entity entity) {
  }

  public boolean isPropertyRequired(String name, Entity entity) {
    return false;
  }

  public String getPropertyDisplayName(String name) {
    // "outwardName" reads "Outward Name", as the forms label it
    return name.length() == 0 ? name : Character.toUpperCase(name.charAt(0)) + name.substring(1).replaceAll("([a-z])([A-Z])", "$1 $2");
  }

  public String getDisplayName(Entity entity) {
    return entity == null ? "" : entity.getType() + " " + entity.toIdString();
  }

  public IncomingLinkViolation createIncomingLinkViolation(String linkName) {
    return new IncomingLinkViolation(linkName);
  }
}

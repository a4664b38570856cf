/*
 * Lets the web framework treat database entities as records. It recognizes them, turns them into
 * id strings and back, and checks whether a class name denotes an entity type. Id lookups go
 * through the current thread's session of the transientEntityStore bean.
 */
package webr.dnq;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityStore;
import jetbrains.exodus.database.StoreSession;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.runtime.record.RecordManager;

@SuppressWarnings("unchecked")
public final class DNQRecordManager implements RecordManager {
  @SuppressWarnings("UnusedDeclaration")
  private static final Log log = LogFactory.getLog(DNQRecordManager.class);

  public DNQRecordManager() {
  }

  public boolean isRecord(Object input) {
    return input instanceof jetbrains.exodus.database.Entity;
  }

  public String toIdString(Object e) {
    assert e instanceof Entity;
    return ((Entity) e).toIdString();
  }

  /**
   * Loads and initializes the class through the thread's context class loader. An unknown class
   * name fails with a RuntimeException instead of returning false.
   */
  public boolean isRecordClassName(String classname) {
    try {
      final Class tClass = Class.forName(classname, true, Thread.currentThread().getContextClassLoader());
      return Entity.class.isAssignableFrom(tClass);
    } catch (ClassNotFoundException e) {
      throw new RuntimeException(e);
    }
  }

  public Object toRecord(String idString) {
    StoreSession session = ((EntityStore) ServiceLocator.getBean("transientEntityStore")).getThreadSession();
    if (session == null) {
      throw new IllegalStateException("There's no current transient session.");
    }
    // An id string that cannot be turned into an entity yields null rather than an exception.
    try {
      EntityId id = session.toEntityId(idString);
      return session.getEntity(id);
    } catch (IllegalArgumentException i) {
      return null;
    }
  }
}

// Stand-in for the entity store's persistent-class runtime: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.util;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityMetaDataImpl;
import com.jetbrains.teamsys.dnq.database.ModelMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityMetaData;
import jetbrains.exodus.database.ModelMetaData;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.teamsys.dnq.runtime.queries.EnumConst;

/**
 * The registry of persistent classes, one instance per entity type, and the session entry points.
 * An entity type's super type is the type whose persistent class the type's class extends, or the
 * super type the model metadata gives.
 */
public class DnqUtils {
  private static final Map<String, Object> persistentClasses = new ConcurrentHashMap<String, Object>();
  private static final Map<String, EnumConst.Container> enumContainers = new ConcurrentHashMap<String, EnumConst.Container>();
  /** Unique property name -> the type in which it is unique, per entity type. */
  private static final Map<String, Map<String, String>> uniqueProperties = new ConcurrentHashMap<String, Map<String, String>>();

  private DnqUtils() {
  }

  // ---- sessions ----

  private static TransientEntityStoreImpl store() {
    TransientEntityStoreImpl result = TransientEntityStoreImpl.getInstance();
    if (result == null) {
      throw new IllegalStateException("No transient entity store has been made");
    }
    return result;
  }

  public static TransientStoreSession getCurrentTransientSession() {
    TransientEntityStoreImpl s = TransientEntityStoreImpl.getInstance();
    return s == null ? null : s.getThreadSession();
  }

  public static StoreSession getCurrentPersistentSession() {
    return getCurrentTransientSession();
  }

  /**
   * Joins the session open on this thread, or begins a new one there. Callers that joined leave
   * the commit to the session's owner; callers that want a session of their own suspend the
   * current one first.
   */
  public static TransientStoreSession beginTransientSession(String name) {
    return beginTransientSession(name, false);
  }

  public static TransientStoreSession beginTransientSession(String name, boolean readonly) {
    TransientStoreSession current = getCurrentTransientSession();
    return current != null ? current : store().beginSession(name, readonly);
  }

  public static TransientStoreSession resumeTransientSession(TransientStoreSession session) {
    store().resumeSession(session);
    return session;
  }

  // ---- persistent classes ----

  public static void setPersistentClassInstance(String entityType, Object instance) {
    persistentClasses.put(entityType, instance);
  }

  public static void setPersistentEnumContainer(String entityType, EnumConst.Container container) {
    enumContainers.put(entityType, container);
  }

  public static EnumConst.Container getPersistentEnumContainer(String entityType) {
    return enumContainers.get(entityType);
  }

  /**
   * The persistent class of the entity's own type when there is an entity (so overriding methods
   * run), else of the named type.
   */
  @SuppressWarnings("unchecked")
  public static <T> T getPersistentClassInstance(Entity entity, String entityType) {
    Object result = null;
    if (entity != null) {
      result = persistentClasses.get(entity.getType());
    }
    if (result == null) {
      result = persistentClasses.get(entityType);
    }
    if (result == null) {
      throw new IllegalStateException("No persistent class registered for entity type " + (entity != null ? entity.getType() : entityType));
    }
    return (T) result;
  }

  /** The registered persistent class for the type or its nearest super type, or null. */
  public static BasePersistentClassImpl getPersistentClass(String entityType) {
    for (String t = entityType; t != null; t = getSuperType(t)) {
      Object pc = persistentClasses.get(t);
      if (pc instanceof BasePersistentClassImpl) {
        return (BasePersistentClassImpl) pc;
      }
    }
    return null;
  }

  private static ModelMetaData modelMetaData() {
    TransientEntityStoreImpl s = TransientEntityStoreImpl.getInstance();
    return s == null ? null : s.getModelMetaData();
  }

  /** The entity type's super type, or null. */
  public static String getSuperType(String entityType) {
    ModelMetaData md = modelMetaData();
    EntityMetaData emd = md == null ? null : md.getEntityMetaData(entityType);
    if (emd != null && emd.getSuperType() != null) {
      return emd.getSuperType();
    }
    Object pc = persistentClasses.get(entityType);
    if (pc == null) {
      return null;
    }
    String best = null;
    Class bestClass = null;
    for (Map.Entry<String, Object> e : persistentClasses.entrySet()) {
      Class c = e.getValue().getClass();
      if (c != pc.getClass() && c.isAssignableFrom(pc.getClass()) && (bestClass == null || bestClass.isAssignableFrom(c))) {
        best = e.getKey();
        bestClass = c;
      }
    }
    return best;
  }

  /** The type itself and all types below it. */
  public static Set<String> getSubTypes(String entityType) {
    Set<String> result = new LinkedHashSet<String>();
    result.add(entityType);
    ModelMetaData md = modelMetaData();
    EntityMetaData emd = md == null ? null : md.getEntityMetaData(entityType);
    if (emd != null) {
      for (String t : emd.getAllSubTypes()) {
        result.add(t);
      }
    }
    Object pc = persistentClasses.get(entityType);
    if (pc != null) {
      for (Map.Entry<String, Object> e : persistentClasses.entrySet()) {
        if (pc.getClass().isAssignableFrom(e.getValue().getClass())) {
          result.add(e.getKey());
        }
      }
    }
    return result;
  }

  public static boolean _instanceOf(Object entity, String entityType) {
    if (!(entity instanceof Entity)) {
      return false;
    }
    for (String t = ((Entity) entity).getType(); t != null; t = getSuperType(t)) {
      if (t.equals(entityType)) {
        return true;
      }
    }
    return false;
  }

  /** The entity, checked to be of the type when both types are known to the registry. */
  public static Entity cast(Object entity, String entityType) {
    if (entity instanceof Entity && !_instanceOf((Entity) entity, entityType)
        && persistentClasses.containsKey(entityType) && persistentClasses.containsKey(((Entity) entity).getType())) {
      throw new ClassCastException(((Entity) entity).getType() + " is not " + entityType);
    }
    return (Entity) entity;
  }

  public static String toPersistentId(Entity entity) {
    return entity == null ? null : entity.toIdString();
  }

  // ---- model metadata ----

  /**
   * Completes the model metadata from the registered persistent classes: each type gets an entry
   * with its super type, and, when asked, the enum constants of the types are made.
   */
  public static void initModelMetaData(boolean createEnums) {
    ModelMetaData md = modelMetaData();
    com.jetbrains.teamsys.dnq.database.ModelLearner.load(md, store().getPersistentStore());
    if (md instanceof ModelMetaDataImpl) {
      for (String type : new ArrayList<String>(persistentClasses.keySet())) {
        EntityMetaDataImpl emd = ((ModelMetaDataImpl) md).getOrCreate(type);
        if (emd.getSuperType() == null) {
          Object pc = persistentClasses.get(type);
          String best = null;
          Class bestClass = null;
          for (Map.Entry<String, Object> e : persistentClasses.entrySet()) {
            Class c = e.getValue().getClass();
            if (c != pc.getClass() && c.isAssignableFrom(pc.getClass()) && (bestClass == null || bestClass.isAssignableFrom(c))) {
              best = e.getKey();
              bestClass = c;
            }
          }
          emd.setSuperType(best);
        }
      }
    }
    if (createEnums && !enumContainers.isEmpty()) {
      TransientStoreSession outer = store().suspendThreadSession();
      try {
        TransientStoreSession s = beginTransientSession("initEnums");
        try {
          for (EnumConst.Container c : enumContainers.values()) {
            c.initStaticVariables();
            for (EnumConst e : c.getAll()) {
              e.get();
            }
          }
          s.commit();
        } finally {
          if (s.isOpened()) {
            s.abort();
          }
        }
      } finally {
        if (outer != null) {
          store().resumeSession(outer);
        }
      }
    }
  }

  /** Reads the unique properties of each type from the model metadata. */
  public static void initUniqueProperties() {
    uniqueProperties.clear();
    ModelMetaData md = modelMetaData();
    if (md == null) {
      return;
    }
    for (EntityMetaData emd : md.getEntitiesMetaData()) {
      for (String p : emd.getUniqueProperties()) {
        addUniqueProperty(emd.getType(), p);
      }
    }
  }

  /** The property must have a different value in each entity of the type and its sub types. */
  public static void addUniqueProperty(String entityType, String propertyName) {
    for (String t : getSubTypes(entityType)) {
      Map<String, String> m = uniqueProperties.get(t);
      if (m == null) {
        m = new ConcurrentHashMap<String, String>();
        uniqueProperties.put(t, m);
      }
      m.put(propertyName, entityType);
    }
  }

  /** Unique property name -> the type within which it is unique, for an entity type. */
  public static Map<String, String> getUniqueProperties(String entityType) {
    Map<String, String> m = uniqueProperties.get(entityType);
    return m == null ? Collections.<String, String>emptyMap() : m;
  }
}

package jetbrains.charisma.main;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.springframework.beans.factory.FactoryBean;

/**
 * A settings entity of which the database holds one (e.g. "applicationMetaData"): the first entity
 * of the type, made by the persistent class's static constructor() when there is none. The lookup
 * runs in a session of its own, committed at once, so the entity outlives the caller's session.
 */
public class PersistentSingletonFactoryBean implements FactoryBean<Entity> {
  /**
   * Set while this thread makes a singleton entity: listeners of that session's flush that ask for
   * a singleton get it from the making session, which holds the new entities.
   */
  private static final ThreadLocal<Integer> MAKING = new ThreadLocal<Integer>();
  private final ThreadLocal<Boolean> making = new ThreadLocal<Boolean>();

  private String entityType;
  private Class<?> persistentClass;
  private String factoryMethod = "constructor";
  private List<Object> factoryArguments = new ArrayList<Object>();
  private String property;
  private Object value;
  private String createdWith;

  public void setEntityType(String entityType) {
    this.entityType = entityType;
  }

  public void setPersistentClass(Class<?> persistentClass) {
    this.persistentClass = persistentClass;
  }

  /**
   * A static no-argument method of the persistent class that gives the entity (default
   * "constructor").
   */
  public void setFactoryMethod(String factoryMethod) {
    this.factoryMethod = factoryMethod;
  }

  public void setFactoryArguments(List<Object> factoryArguments) {
    this.factoryArguments = factoryArguments;
  }

  /**
   * When set, the entity is the first of the type whose property has the value (e.g. the group
   * with "allUsersGroup" true).
   */
  public void setProperty(String property) {
    this.property = property;
  }

  public void setValue(Object value) {
    this.value = value;
  }

  /**
   * The bean whose entity makes this one too (the user group root makes the "All Users" group):
   * when there is none yet, that bean is got first, and only if the entity is still missing is one
   * made here.
   */
  public void setCreatedWith(String createdWith) {
    this.createdWith = createdWith;
  }

  public Entity getObject() throws Exception {
    TransientStoreSession outer = DnqUtils.getCurrentTransientSession();
    if (outer != null && MAKING.get() != null) {
      Entity made = find();
      if (made != null) {
        return made;
      }
    }
    if (making.get() != null) {
      throw new IllegalStateException("The " + entityType + " singleton is asked for while it is made");
    }
    if (outer != null) {
      TransientStoreUtil.suspend(outer);
    }
    Integer depth = MAKING.get();
    MAKING.set(depth == null ? 1 : depth + 1);
    making.set(Boolean.TRUE);
    try {
      TransientStoreSession session = DnqUtils.beginTransientSession("singleton " + entityType);
      try {
        Entity result = find();
        if (result == null && createdWith != null) {
          ServiceLocator.getBean(createdWith);
          result = find();
        }
        if (result == null) {
          result = create();
        }
        TransientStoreUtil.commit(session);
        return result;
      } catch (Throwable t) {
        TransientStoreUtil.abort(t, session);
        throw new IllegalStateException(t);
      }
    } finally {
      making.remove();
      if (depth == null) {
        MAKING.remove();
      } else {
        MAKING.set(depth);
      }
      if (outer != null) {
        DnqUtils.resumeTransientSession(outer);
      }
    }
  }

  private Entity find() {
    return QueryOperations.getFirst(property == null ? QueryOperations.queryGetAll(entityType) : QueryOperations.query(entityType, new PropertyEqual(property, value)));
  }

  private Entity create() throws Exception {
    Object[] args = factoryArguments.toArray();
    for (Method method : persistentClass.getDeclaredMethods()) {
      if (method.getName().equals(factoryMethod) && Modifier.isStatic(method.getModifiers()) && method.getParameterTypes().length == args.length) {
        try {
          method.setAccessible(true);
          return (Entity) method.invoke(null, args);
        } catch (IllegalArgumentException wrongTypes) {
          // another overload with as many parameters may take these arguments
        }
      }
    }
    if (args.length == 0) {
      // Without a static factory, the registered persistent class makes the entity itself.
      Object instance = DnqUtils.getPersistentClass(entityType);
      for (Class<?> c = instance.getClass(); c != null; c = c.getSuperclass()) {
        try {
          Method method = c.getDeclaredMethod("_constructor", String.class);
          method.setAccessible(true);
          return (Entity) method.invoke(instance, entityType);
        } catch (NoSuchMethodException notHere) {
          // declared further up
        }
      }
    }
    throw new IllegalStateException("No static " + factoryMethod + " in " + persistentClass.getName() + " takes " + factoryArguments);
  }

  public Class<?> getObjectType() {
    return Entity.class;
  }

  public boolean isSingleton() {
    return true;
  }
}

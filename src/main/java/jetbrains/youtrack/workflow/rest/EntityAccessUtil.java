/*
 * Reflects over the persistent classes of entity types to describe the methods workflow scripts
 * may call, and keeps the per-type sets of fields scripts may not set. getClasses builds the
 * configured types on first use under the object's lock and caches them; setEntityTypes drops that
 * cache. Lookups by type walk from the type up through its super types, so what holds for a super
 * type holds for its subtypes. A method is exposed only when its return type and every parameter
 * but the trailing Entity map through toTypeReference.
 */
package jetbrains.youtrack.workflow.rest;

import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.charisma.persistence.customfields.meta.YCardinality;
import jetbrains.charisma.persistence.customfields.meta.YClazz;
import jetbrains.charisma.persistence.customfields.meta.YMethod;
import jetbrains.charisma.persistence.customfields.meta.YMethodParameter;
import jetbrains.charisma.persistence.customfields.meta.YPrimitiveType;
import jetbrains.charisma.persistence.customfields.meta.YType;
import jetbrains.charisma.persistence.customfields.meta.YTypeReference;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * What workflow scripts may do with entities: which fields they may not set, and which methods of
 * the entity types they may call. The methods are the public ones of each type's persistent class
 * that take the entity last and otherwise only strings, numbers, booleans, entities or sequences
 * of entities.
 */
public class EntityAccessUtil {
  /**
   * Boxed and primitive forms share one name, so int and Integer both become "int"; besides these,
   * only Entity and Iterable can be mapped.
   */
  private static final Map<Class, String> PRIMITIVES = new HashMap<Class, String>();

  static {
    PRIMITIVES.put(String.class, "string");
    PRIMITIVES.put(Integer.class, "int");
    PRIMITIVES.put(int.class, "int");
    PRIMITIVES.put(Long.class, "long");
    PRIMITIVES.put(long.class, "long");
    PRIMITIVES.put(Boolean.class, "boolean");
    PRIMITIVES.put(boolean.class, "boolean");
    PRIMITIVES.put(void.class, "void");
    PRIMITIVES.put(Void.class, "void");
  }

  /**
   * Default list, replaced by setEntityTypes.
   */
  private List<String> entityTypes = Arrays.asList("Issue", "User", "UserGroup", "Project", "IssueComment", "IssueLink", "IssueLinkType");
  private Map<String, Set<String>> readOnlyFields = new HashMap<String, Set<String>>();
  private Map<String, YClazz> classes;

  public EntityAccessUtil() {
    // Defaults, discarded entirely once setReadOnlyFields is called.
    readOnlyFields.put("Issue", new HashSet<String>(Arrays.asList("numberInProject", "created", "updated", "reporter", "updatedBy", "draftOwner")));
    readOnlyFields.put("User", new HashSet<String>(Arrays.asList("login", "password")));
    readOnlyFields.put("Project", new HashSet<String>(Arrays.asList("shortName")));
  }

  /**
   * The entity types whose methods scripts may call and the editor lists.
   */
  public void setEntityTypes(List<String> entityTypes) {
    this.entityTypes = entityTypes;
    // Clearing the cache makes the next getClasses rebuild from the new list.
    this.classes = null;
  }

  /**
   * Per entity type, the comma-separated fields scripts may not set; replaces the defaults.
   */
  public void setReadOnlyFields(Map<String, String> readOnlyFields) {
    this.readOnlyFields = new HashMap<String, Set<String>>();
    for (Map.Entry<String, String> entry : readOnlyFields.entrySet()) {
      Set<String> fields = new HashSet<String>();
      // Pieces are trimmed and blank ones dropped, e.g. "login, password,," gives {"login",
      // "password"}.
      for (String field : entry.getValue().split(",")) {
        if (field.trim().length() > 0) {
          fields.add(field.trim());
        }
      }
      this.readOnlyFields.put(entry.getKey(), fields);
    }
  }

  /**
   * A field is read-only for its type and for the subtypes of that type.
   */
  public boolean isFieldReadOnly(String entityType, String fieldName) {
    // The walk ends when getSuperType returns null; a match on any type along the way makes the
    // field read-only.
    for (String type = entityType; type != null; type = DnqUtils.getSuperType(type)) {
      Set<String> fields = readOnlyFields.get(type);
      if (fields != null && fields.contains(fieldName)) {
        return true;
      }
    }
    return false;
  }

  /**
   * The callable method of the type (or of its super types) with that name and that many
   * parameters, the entity not counted; null when there is none.
   */
  public YMethod findMethod(String entityType, String methodName, int paramsCount) {
    // The type itself is searched before its super types and the first match wins.
    for (String type = entityType; type != null; type = DnqUtils.getSuperType(type)) {
      YClazz clazz = getClazz(type);
      if (clazz != null) {
        for (YMethod method : clazz.getMethods()) {
          if (method.getName().equals(methodName) && method.getParameters().size() == paramsCount) {
            return method;
          }
        }
      }
    }
    return null;
  }

  /**
   * The entity types scripts see, each with its callable methods.
   */
  public synchronized List<YClazz> getClasses() {
    if (classes == null) {
      Map<String, YClazz> result = new LinkedHashMap<String, YClazz>();
      for (String type : entityTypes) {
        YClazz clazz = createClazz(type);
        if (clazz != null) {
          result.put(type, clazz);
        }
      }
      classes = result;
    }
    // A fresh list is returned each call, so callers cannot change the cached map through it.
    return new ArrayList<YClazz>(classes.values());
  }

  private YClazz getClazz(String entityType) {
    for (YClazz clazz : getClasses()) {
      if (clazz.getName().equals(entityType)) {
        return clazz;
      }
    }
    // A listed type missing from the cache had no persistent class, so null is returned without
    // retrying; types outside the list, such as super types, are built anew on every call and not
    // cached.
    return (entityTypes.contains(entityType) ? null : createClazz(entityType));
  }

  private static YClazz createClazz(String entityType) {
    BasePersistentClassImpl instance = DnqUtils.getPersistentClass(entityType);
    if (instance == null) {
      return null;
    }
    YClazz clazz = new YClazz(entityType);
    // getMethods also yields inherited public methods.
    List<Method> methods = new ArrayList<Method>(Arrays.asList(instance.getClass().getMethods()));
    Collections.sort(methods, new Comparator<Method>() {
      public int compare(Method a, Method b) {
        int byName = a.getName().compareTo(b.getName());
        // Ordering by name, then parameter count, makes the deduplication below repeatable; since
        // the sort is stable, overloads with the same name and count keep the order getMethods
        // gave them.
        return (byName != 0 ? byName : a.getParameterTypes().length - b.getParameterTypes().length);
      }
    });
    Set<String> seen = new HashSet<String>();
    for (Method method : methods) {
      YMethod yMethod = toYMethod(method);
      // The key counts only script-visible parameters, e.g. "setState/1" for a method taking
      // (String, Entity); only the first method per key is kept.
      if (yMethod != null && seen.add(method.getName() + "/" + yMethod.getParameters().size())) {
        clazz.getMethods().add(yMethod);
      }
    }
    return clazz;
  }

  private static YMethod toYMethod(Method method) {
    Class<?>[] params = method.getParameterTypes();
    // Excludes static methods, methods declared by BasePersistentClassImpl or any of its
    // supertypes such as Object, names starting with "_", and methods whose last parameter is not
    // exactly Entity.
    if (Modifier.isStatic(method.getModifiers()) || method.getDeclaringClass().isAssignableFrom(BasePersistentClassImpl.class) || method.getName().startsWith("_") || params.length == 0 || params[params.length - 1] != Entity.class) {
      return null;
    }
    // Catches subclass overrides of base methods that the declaring-class test above lets through.
    if (overridesBase(method)) {
      return null;
    }
    YTypeReference returnType = toTypeReference(method.getReturnType());
    if (returnType == null) {
      return null;
    }
    List<YMethodParameter> parameters = new ArrayList<YMethodParameter>();
    // The trailing Entity is left out; the others are named p0, p1 and so on in order.
    for (int i = 0; i < params.length - 1; i++) {
      YTypeReference type = toTypeReference(params[i]);
      // A void return is allowed, but a void parameter rejects the method.
      if (type == null || "void".equals(type.getType().getName())) {
        return null;
      }
      parameters.add(new YMethodParameter("p" + i, type));
    }
    return new YMethod(method.getName(), returnType, parameters);
  }

  /**
   * Life-cycle methods (constructor, destructor, triggers) stay out even where a class overrides
   * them.
   */
  private static boolean overridesBase(Method method) {
    try {
      // Matches by name and exact parameter types among the base class's public methods.
      BasePersistentClassImpl.class.getMethod(method.getName(), method.getParameterTypes());
      return true;
    } catch (NoSuchMethodException e) {
      return false;
    }
  }

  private static YTypeReference toTypeReference(Class<?> type) {
    String primitive = PRIMITIVES.get(type);
    if (primitive != null) {
      // Primitive values have cardinality exactly 1, single entities 0..1.
      return new YTypeReference(new YPrimitiveType(primitive), YCardinality._1);
    }
    if (type == Entity.class) {
      return new YTypeReference(entityType(), YCardinality._0_1);
    }
    // Only these exact classes match; a subtype or another collection class maps to null and drops
    // the method.
    if (type == Iterable.class) {
      return new YTypeReference(entityType(), YCardinality._0_N);
    }
    return null;
  }

  private static YType entityType() {
    return new YClazz("Entity");
  }
}

// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.List;

import jetbrains.exodus.database.Entity;

/** A node of a query tree: it says which entities match, and may order them. */
public abstract class NodeBase {
  /** Whether the entity passes this node's condition. */
  public abstract boolean matches(Entity entity);

  /** Puts the matching entities in this node's order; most nodes keep the order given. */
  public List<Entity> sort(List<Entity> entities) {
    return entities;
  }

  /** Compares property values, numbers by value whatever their boxed types. */
  @SuppressWarnings("unchecked")
  static int compareValues(Object a, Object b) {
    if (a == b) {
      return 0;
    }
    if (a == null) {
      return -1;
    }
    if (b == null) {
      return 1;
    }
    if (a instanceof Number && b instanceof Number && a.getClass() != b.getClass()) {
      if (a instanceof Double || a instanceof Float || b instanceof Double || b instanceof Float) {
        return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
      }
      return Long.compare(((Number) a).longValue(), ((Number) b).longValue());
    }
    if (a instanceof String && b instanceof String) {
      return ((String) a).compareTo((String) b);
    }
    if (a instanceof Comparable && a.getClass() == b.getClass()) {
      return ((Comparable) a).compareTo(b);
    }
    return a.toString().compareTo(b.toString());
  }

  static boolean equalValues(Object a, Object b) {
    if (a == null || b == null) {
      return a == b;
    }
    if (a instanceof Number && b instanceof Number) {
      return compareValues(a, b) == 0;
    }
    if (a instanceof EnumConst) {
      a = ((EnumConst) a).get();
    }
    if (b instanceof EnumConst) {
      b = ((EnumConst) b).get();
    }
    return a.equals(b);
  }
}

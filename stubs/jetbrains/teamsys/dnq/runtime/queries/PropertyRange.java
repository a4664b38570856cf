// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Entities whose property lies between min and max, both included. */
public class PropertyRange extends NodeBase {
  private final String name;
  private final Comparable min;
  private final Comparable max;

  public PropertyRange(String name, Comparable min, Comparable max) {
    this.name = name;
    this.min = min;
    this.max = max;
  }

  public boolean matches(Entity entity) {
    Comparable v = entity.getProperty(name);
    return v != null && (min == null || compareValues(v, min) >= 0) && (max == null || compareValues(v, max) <= 0);
  }

  @Override
  public String toString() {
    return "PropertyRange(" + min + " <= " + name + " <= " + max + ")";
  }
}

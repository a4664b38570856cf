// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Entities whose string property starts with the prefix. */
public class PropertyStartsWith extends NodeBase {
  private final String name;
  private final String prefix;

  public PropertyStartsWith(String name, String prefix) {
    this.name = name;
    this.prefix = prefix;
  }

  public boolean matches(Entity entity) {
    Comparable v = entity.getProperty(name);
    return v instanceof String && (prefix == null || ((String) v).startsWith(prefix));
  }

  @Override
  public String toString() {
    return "PropertyStartsWith(" + name + ", " + prefix + ")";
  }
}

// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Entities whose property has the value (null: whose property is not set). */
public class PropertyEqual extends NodeBase {
  private final String name;
  private final Object value;

  public PropertyEqual(String name, Object value) {
    this.name = name;
    this.value = value;
  }

  public boolean matches(Entity entity) {
    return equalValues(entity.getProperty(name), value);
  }

  @Override
  public String toString() {
    return "PropertyEqual(" + name + " = " + value + ")";
  }
}

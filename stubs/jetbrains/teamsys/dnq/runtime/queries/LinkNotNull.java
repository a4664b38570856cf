// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Entities with at least one target by the link. */
public class LinkNotNull extends NodeBase {
  private final String name;

  public LinkNotNull(String name) {
    this.name = name;
  }

  public boolean matches(Entity entity) {
    return entity.getLink(name) != null;
  }

  @Override
  public String toString() {
    return "LinkNotNull(" + name + ")";
  }
}

// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Entities linked to the target by the link (null: with no target by that link). */
public class LinkEqual extends NodeBase {
  private final String name;
  private final Entity to;

  public LinkEqual(String name, Entity to) {
    this.name = name;
    this.to = to;
  }

  public boolean matches(Entity entity) {
    if (to == null) {
      return entity.getLink(name) == null;
    }
    for (Entity t : entity.getLinks(name)) {
      if (t.equals(to)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "LinkEqual(" + name + " = " + to + ")";
  }
}

// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Entities with a target by the link that matches the decorated node. */
public class LinksEqualDecorator extends NodeBase {
  private final String linkName;
  private final NodeBase decorated;
  private final String linkEntityType;

  public LinksEqualDecorator(String linkName, NodeBase decorated, String linkEntityType) {
    this.linkName = linkName;
    this.decorated = decorated;
    this.linkEntityType = linkEntityType;
  }

  public boolean matches(Entity entity) {
    for (Entity t : entity.getLinks(linkName)) {
      if (decorated.matches(t)) {
        return true;
      }
    }
    return false;
  }

  @Override
  public String toString() {
    return "LinksEqualDecorator(" + linkName + " -> " + linkEntityType + ": " + decorated + ")";
  }
}

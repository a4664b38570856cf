// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Orders by a property of the to-one link's target. */
public class SortByLinkProperty extends SortNode {
  private final String linkEntityType;
  private final String propertyName;
  private final String linkName;

  public SortByLinkProperty(NodeBase source, String linkEntityType, String propertyName, String linkName, boolean ascending) {
    super(source, ascending);
    this.linkEntityType = linkEntityType;
    this.propertyName = propertyName;
    this.linkName = linkName;
  }

  protected Comparable key(Entity entity) {
    Entity target = entity.getLink(linkName);
    return target == null ? null : target.getProperty(propertyName);
  }

  @Override
  public String toString() {
    return "SortByLinkProperty(" + sourceString() + linkName + ":" + linkEntityType + "." + propertyName + (isAscending() ? " asc" : " desc") + ")";
  }
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.Set;

/** One changed link of an entity: the targets added and removed. */
public class LinkChange {
  private final String linkName;
  private final Set<Entity> addedEntities;
  private final Set<Entity> removedEntities;

  public LinkChange(String linkName, Set<Entity> addedEntities, Set<Entity> removedEntities) {
    this.linkName = linkName;
    this.addedEntities = addedEntities;
    this.removedEntities = removedEntities;
  }

  public String getLinkName() {
    return linkName;
  }

  public Set<Entity> getAddedEntities() {
    return addedEntities;
  }

  public Set<Entity> getRemovedEntities() {
    return removedEntities;
  }
}

// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import jetbrains.exodus.database.Entity;

/** Orders by a property; entities without it come first when ascending. */
public class SortByProperty extends SortNode {
  private final String propertyName;

  public SortByProperty(NodeBase source, String propertyName, boolean ascending) {
    super(source, ascending);
    this.propertyName = propertyName;
  }

  protected Comparable key(Entity entity) {
    return entity.getProperty(propertyName);
  }

  @Override
  public String toString() {
    return "SortByProperty(" + sourceString() + propertyName + (isAscending() ? " asc" : " desc") + ")";
  }
}

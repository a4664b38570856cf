// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.database.Entity;

/**
 * A sort over an optional source node: the source's condition and order apply first, then this
 * node orders the entities (stably, so the source's order decides ties).
 */
abstract class SortNode extends NodeBase {
  private final NodeBase source;
  private final boolean ascending;

  SortNode(NodeBase source, boolean ascending) {
    this.source = source;
    this.ascending = ascending;
  }

  protected abstract Comparable key(Entity entity);

  public boolean matches(Entity entity) {
    return source == null || source.matches(entity);
  }

  @Override
  public List<Entity> sort(List<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>(source == null ? entities : source.sort(entities));
    Collections.sort(result, new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        int c = compareValues(key(a), key(b));
        return ascending ? c : -c;
      }
    });
    return result;
  }

  protected String sourceString() {
    return source == null ? "" : source + ", ";
  }

  protected boolean isAscending() {
    return ascending;
  }
}

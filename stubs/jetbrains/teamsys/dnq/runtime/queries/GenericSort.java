// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import jetbrains.exodus.database.Entity;

/** Orders by a comparator the caller gives. */
public class GenericSort extends NodeBase {
  private final NodeBase source;
  private final Comparator<Entity> comparator;
  private final boolean ascending;

  public GenericSort(NodeBase source, Comparator<Entity> comparator, boolean ascending) {
    this.source = source;
    this.comparator = comparator;
    this.ascending = ascending;
  }

  public boolean matches(Entity entity) {
    return source == null || source.matches(entity);
  }

  @Override
  public List<Entity> sort(List<Entity> entities) {
    List<Entity> result = new ArrayList<Entity>(source == null ? entities : source.sort(entities));
    Collections.sort(result, ascending ? comparator : Collections.reverseOrder(comparator));
    return result;
  }

  @Override
  public String toString() {
    return "GenericSort(" + (source == null ? "" : source + ", ") + (ascending ? "asc" : "desc") + ")";
  }
}

// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.Comparator;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;

public class SortOperations {
  private SortOperations() {
  }

  /** Compares entities by the values the selector picks from them. */
  public static Comparator<Entity> toComparator(final ISelector<Entity, Comparable> selector) {
    return new Comparator<Entity>() {
      public int compare(Entity a, Entity b) {
        return NodeBase.compareValues(selector.select(a), selector.select(b));
      }
    };
  }
}

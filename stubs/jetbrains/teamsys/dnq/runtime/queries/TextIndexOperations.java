// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.impl.ListEntityIterable;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/** Full-text queries through the text index manager bean. */
public class TextIndexOperations {
  private TextIndexOperations() {
  }

  public static TextIndexManager getTextIndexManager() {
    return (TextIndexManager) ServiceLocator.getBean("textIndexManager");
  }

  /** Entities of the type whose text, or the named field's text, matches the query. */
  public static EntityIterable search(final String entityType, final String query, final String fieldName) {
    return new ListEntityIterable(null, new ListEntityIterable.Source() {
      public List<Entity> get() {
        List<Entity> result = new ArrayList<Entity>();
        if (query == null || query.trim().length() == 0) {
          return result;
        }
        for (Entity e : getTextIndexManager().search(entityType, query, fieldName)) {
          // hits of entities removed since they were indexed come as null
          if (e != null) {
            result.add(e);
          }
        }
        return result;
      }
    });
  }

  public static EntityIterable search(String entityType, String query) {
    return search(entityType, query, null);
  }

  /** The entities of the source that match the query, in the source's order. */
  public static EntityIterable search(final Iterable<Entity> source, final String query) {
    final String entityType = source instanceof StaticTypedIterableDecorator ? ((StaticTypedIterableDecorator) source).getEntityType()
        : source instanceof TreeKeepingEntityIterable ? ((TreeKeepingEntityIterable) source).getEntityType() : null;
    return new ListEntityIterable(null, new ListEntityIterable.Source() {
      public List<Entity> get() {
        Set<Entity> hits = new LinkedHashSet<Entity>();
        for (Entity e : search(entityType, query, null)) {
          hits.add(e);
        }
        List<Entity> result = new ArrayList<Entity>();
        for (Entity e : source) {
          if (hits.contains(e)) {
            result.add(e);
          }
        }
        return result;
      }
    });
  }
}

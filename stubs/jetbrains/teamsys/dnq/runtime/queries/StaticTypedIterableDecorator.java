// Stand-in for the entity store's query API: written from this project's callers.
package jetbrains.teamsys.dnq.runtime.queries;

import java.util.ArrayList;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;

/** Entities of a known type, from any source iterable. */
public class StaticTypedIterableDecorator extends EntityIterableBase {
  private final String entityType;
  private final Iterable<Entity> source;

  @SuppressWarnings("unchecked")
  public StaticTypedIterableDecorator(String entityType, Iterable<? extends Entity> source) {
    super(null);
    this.entityType = entityType;
    this.source = (Iterable<Entity>) source;
  }

  public String getEntityType() {
    return entityType;
  }

  public Iterable<Entity> getSource() {
    return source;
  }

  @Override
  public List<Entity> toList() {
    List<Entity> result = new ArrayList<Entity>();
    if (source != null) {
      for (Entity e : source) {
        result.add(e);
      }
    }
    return result;
  }

  @Override
  protected EntityIterator getIteratorImpl() {
    return new EntityIteratorBase.OverList(this, toList());
  }
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl;

import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.database.impl.iterate.EntityIterableBase;
import jetbrains.exodus.database.impl.iterate.EntityIteratorBase;

/** An iterable whose entities are worked out afresh each time it is iterated. */
public class ListEntityIterable extends EntityIterableBase {
  public interface Source {
    List<Entity> get();
  }

  private final Source source;

  public ListEntityIterable(PersistentEntityStore store, Source source) {
    super(store);
    this.source = source;
  }

  @Override
  protected EntityIterator getIteratorImpl() {
    return new EntityIteratorBase.OverList(this, source.get());
  }

  @Override
  public List<Entity> toList() {
    return source.get();
  }

  @Override
  public long size() {
    return source.get().size();
  }
}

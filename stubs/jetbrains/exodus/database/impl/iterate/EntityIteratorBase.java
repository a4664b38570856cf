// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl.iterate;

import java.util.List;
import java.util.NoSuchElementException;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.StoreSession;
import jetbrains.exodus.database.impl.TransientEntityStoreImpl;
import jetbrains.exodus.database.persistence.exceptions.PhysicalLayerException;

/**
 * Iterator over entity ids given by a subclass; next() turns each id into the entity that the
 * current session sees (ids of entities that no longer exist are skipped by next()).
 */
public abstract class EntityIteratorBase implements EntityIterator {
  private final EntityIterable iterable;

  protected EntityIteratorBase(EntityIterable iterable) {
    this.iterable = iterable;
  }

  public EntityIterable getIterable() {
    return iterable;
  }

  protected abstract boolean hasNextImpl() throws PhysicalLayerException;

  protected abstract EntityId nextIdImpl() throws PhysicalLayerException;

  public boolean hasNext() {
    return hasNextImpl();
  }

  public EntityId nextId() {
    if (!hasNextImpl()) {
      throw new NoSuchElementException();
    }
    return nextIdImpl();
  }

  public Entity next() {
    EntityId id = nextId();
    TransientEntityStoreImpl store = TransientEntityStoreImpl.getInstance();
    StoreSession session = store == null ? null : store.getThreadSession();
    if (session == null) {
      throw new IllegalStateException("Entities can be read only inside a transient session");
    }
    return session.getEntity(id);
  }

  public boolean skip(int number) {
    for (int i = 0; i < number; i++) {
      if (!hasNext()) {
        return false;
      }
      nextId();
    }
    return hasNext();
  }

  public boolean shouldBeDisposed() {
    return false;
  }

  public boolean dispose() {
    return true;
  }

  public void remove() {
    throw new UnsupportedOperationException();
  }

  /** Iterator over entities already at hand. */
  public static class OverList extends EntityIteratorBase {
    private final List<Entity> entities;
    private int i;

    public OverList(EntityIterable iterable, List<Entity> entities) {
      super(iterable);
      this.entities = entities;
    }

    @Override
    protected boolean hasNextImpl() {
      return i < entities.size();
    }

    @Override
    protected EntityId nextIdImpl() {
      return entities.get(i++).getId();
    }

    @Override
    public Entity next() {
      if (!hasNextImpl()) {
        throw new NoSuchElementException();
      }
      return entities.get(i++);
    }
  }
}

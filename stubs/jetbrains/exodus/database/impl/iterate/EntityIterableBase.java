// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl.iterate;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.database.EntityIterator;
import jetbrains.exodus.database.PersistentEntityStore;

/**
 * Base of entity iterables: a subclass gives the iterator, and the counting and picking members
 * work through it.
 */
public abstract class EntityIterableBase implements EntityIterable {
  public static final EntityIterableBase EMPTY = new EntityIterableBase(null) {
    @Override
    protected EntityIterator getIteratorImpl() {
      return new EntityIteratorBase.OverList(this, Collections.<Entity>emptyList());
    }
  };

  private final PersistentEntityStore store;

  protected EntityIterableBase(PersistentEntityStore store) {
    this.store = store;
  }

  public PersistentEntityStore getStore() {
    return store;
  }

  protected abstract EntityIterator getIteratorImpl();

  protected EntityIterableHandle getHandleImpl() {
    return new ConstantEntityIterableHandle(store, EntityIterableType.FILTERED) {
      @Override
      public void getStringHandle(StringBuilder builder) {
        super.getStringHandle(builder);
        builder.append('-').append(System.identityHashCode(EntityIterableBase.this));
      }
    };
  }

  public EntityIterableHandle getHandle() {
    return getHandleImpl();
  }

  public EntityIterator iterator() {
    return getIteratorImpl();
  }

  public List<Entity> toList() {
    List<Entity> result = new ArrayList<Entity>();
    for (Iterator<Entity> it = iterator(); it.hasNext(); ) {
      result.add(it.next());
    }
    return result;
  }

  public long size() {
    long result = 0;
    for (EntityIterator it = iterator(); it.hasNext(); it.nextId()) {
      result++;
    }
    return result;
  }

  public long count() {
    return size();
  }

  public long getRoughCount() {
    return size();
  }

  public boolean isEmpty() {
    return !iterator().hasNext();
  }

  public boolean contains(Entity entity) {
    return indexOf(entity) >= 0;
  }

  public int indexOf(Entity entity) {
    if (entity == null) {
      return -1;
    }
    int i = 0;
    for (EntityIterator it = iterator(); it.hasNext(); i++) {
      if (entity.getId().equals(it.nextId())) {
        return i;
      }
    }
    return -1;
  }

  public Entity getFirst() {
    Iterator<Entity> it = iterator();
    return it.hasNext() ? it.next() : null;
  }

  public Entity getLast() {
    Entity result = null;
    for (Iterator<Entity> it = iterator(); it.hasNext(); ) {
      result = it.next();
    }
    return result;
  }

  public EntityIterable skip(final int number) {
    final EntityIterableBase source = this;
    return new EntityIterableBase(store) {
      @Override
      protected EntityIterator getIteratorImpl() {
        List<Entity> all = source.toList();
        return new EntityIteratorBase.OverList(this, all.subList(Math.min(Math.max(number, 0), all.size()), all.size()));
      }
    };
  }

  public EntityIterable take(final int number) {
    final EntityIterableBase source = this;
    return new EntityIterableBase(store) {
      @Override
      protected EntityIterator getIteratorImpl() {
        List<Entity> all = source.toList();
        return new EntityIteratorBase.OverList(this, all.subList(0, Math.min(Math.max(number, 0), all.size())));
      }
    };
  }

  @Override
  public String toString() {
    return getClass().getSimpleName() + toList();
  }
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database.impl.iterate;

import jetbrains.exodus.database.EntityIterableHandle;
import jetbrains.exodus.database.EntityIterableType;
import jetbrains.exodus.database.PersistentEntityStore;

/** A handle whose string form is made of its type and what subclasses append. */
public class ConstantEntityIterableHandle implements EntityIterableHandle {
  private final PersistentEntityStore store;
  private final EntityIterableType type;

  public ConstantEntityIterableHandle(PersistentEntityStore store, EntityIterableType type) {
    this.store = store;
    this.type = type;
  }

  public PersistentEntityStore getStore() {
    return store;
  }

  public EntityIterableType getType() {
    return type;
  }

  public void getStringHandle(StringBuilder builder) {
    builder.append(type.ordinal());
  }

  @Override
  public String toString() {
    StringBuilder b = new StringBuilder();
    getStringHandle(b);
    return b.toString();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof EntityIterableHandle && toString().equals(o.toString());
  }

  @Override
  public int hashCode() {
    return toString().hashCode();
  }
}

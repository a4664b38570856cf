// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.Iterator;

public interface EntityIterator extends Iterator<Entity> {
  EntityId nextId();

  boolean skip(int number);

  boolean shouldBeDisposed();

  boolean dispose();
}

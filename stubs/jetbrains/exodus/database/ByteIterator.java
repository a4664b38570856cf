// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database;

public interface ByteIterator {
  boolean hasNext();

  byte next();
}

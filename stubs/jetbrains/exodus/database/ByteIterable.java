// Stand-in for the entity store's key-value layer: written from this project's callers.
package jetbrains.exodus.database;

/** A sequence of bytes, e.g. a key or value of a key-value store. */
public interface ByteIterable {
  ByteIterator iterator();

  /** The bytes, as a new array. */
  byte[] getBytes();
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** Identifies an entity iterable by a string, e.g. for caching. */
public interface EntityIterableHandle {
  EntityIterableType getType();

  void getStringHandle(StringBuilder builder);
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

public interface EntityStore {
  String getName();

  /** The session bound to the current thread, or null. */
  StoreSession getThreadSession();

  void close();
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** A unit of work on a store: reads entities and makes new ones. */
public interface StoreSession {
  EntityStore getStore();

  Entity newEntity(String entityType);

  Entity getEntity(EntityId id);

  EntityId toEntityId(String representation);

  EntityIterable getAll(String entityType);

  /** The names of all entity types the store has met. */
  java.util.List<String> getEntityTypes();

  /** Ends the session: commits it if it is still open. */
  void close();

  EntityIterable find(String entityType, String propertyName, Comparable value);

  boolean flush();

  void commit();

  void abort();
}

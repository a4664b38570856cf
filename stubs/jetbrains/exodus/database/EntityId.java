// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** Names one entity: the id of its type and its local number within that type. */
public interface EntityId extends Comparable<EntityId>, java.io.Serializable {
  int getTypeId();

  long getLocalId();
}

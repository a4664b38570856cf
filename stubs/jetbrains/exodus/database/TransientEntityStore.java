// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

/** The store of transient sessions, bound to threads, over the persistent store. */
public interface TransientEntityStore extends EntityStore {
  TransientStoreSession beginSession(String name);

  TransientStoreSession getThreadSession();

  TransientStoreSession suspendThreadSession();

  void resumeSession(TransientStoreSession session);

  PersistentEntityStore getPersistentStore();

  ModelMetaData getModelMetaData();

  void addListener(TransientStoreSessionListener listener);

  void removeListener(TransientStoreSessionListener listener);

  boolean entityTypeExists(String entityTypeName);

  void renameEntityTypeRefactoring(String oldEntityTypeName, String newEntityTypeName);

  void deleteEntityTypeRefactoring(String entityTypeName);

  void deleteEntityRefactoring(Entity entity);

  void deleteLinksRefactoring(Entity entity, String linkName);

  void deleteLinkRefactoring(Entity entity, String linkName, Entity link);
}

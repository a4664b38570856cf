// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.util.List;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;

/** An entity as seen through a transient session, with its state and its changes in that session. */
public interface TransientEntity extends Entity {
  TransientStoreSession getTransientStoreSession();

  long getSessionId();

  boolean isNew();

  boolean isNewOrTemporary();

  boolean isSaved();

  boolean isRemoved();

  boolean isRemovedOrTemporary();

  boolean isTemporary();

  boolean isReadonly();

  boolean wasNew();

  boolean wasSaved();

  Entity getPersistentEntity() throws IllegalStateException;

  List<Pair<String, EntityIterable>> getIncomingLinks();

  void deleteInternal();

  long getLinksSize(String linkName);

  void deleteBlobString(String blobName);

  boolean hasChanges();

  boolean hasChanges(String property);

  boolean hasChangesExcepting(String[] properties);

  EntityIterable getAddedLinks(String name);

  EntityIterable getRemovedLinks(String name);

  EntityIterable getAddedLinks(Set<String> linkNames);

  EntityIterable getRemovedLinks(Set<String> linkNames);

  StackTraceElement getEntityCreationPosition();

  String getDebugPresentation();
}

/*
 * Presents one change record from a transient store session as a full TransientEntity, so rule
 * code can handle changed entities like ordinary entities. The constructor pulls the entity out of
 * the change once. Every interface method then forwards unchanged to that entity, including
 * writes, deletes and version calls, so the wrapper adds no checks or caching of its own. The one
 * extra method, getOriginalEntity, goes back to the stored change record and asks
 * TransientStoreUtil for a read-only copy built from it. The session listener in this package
 * creates one wrapper per non-removed change when it passes changes to a working memory.
 */
package jetbrains.mps.businessRules.runtime.dnqIntegration;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;
import jetbrains.exodus.database.EntityIterable;
import jetbrains.exodus.database.EntityStore;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.exodus.database.TransientEntityChange;
import jetbrains.exodus.database.TransientStoreSession;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class TransientEntityWrapper implements TransientEntity {

  /**
   * Used only by getOriginalEntity; every other method works from wrappedEntity instead.
   */
  private final TransientEntityChange change;
  /**
   * Set once at construction; all interface methods forward to this one object.
   */
  private final TransientEntity wrappedEntity;

  /**
   * Reads the entity from the change at once, so a null change fails here with a
   * NullPointerException rather than on first use.
   */
  public TransientEntityWrapper(final TransientEntityChange change) {
    this.change = change;
    wrappedEntity = change.getTransientEntity();
  }
  
  /**
   * Works from the change record, not from wrappedEntity, and returns whatever
   * TransientStoreUtil.readonlyCopy builds from it; a new copy is requested on every call because
   * nothing is cached.
   */
  public TransientEntity getOriginalEntity() {
      return TransientStoreUtil.readonlyCopy(this.change);
  }
  
  @NotNull
  @Override
  public TransientStoreSession getTransientStoreSession() {
    return wrappedEntity.getTransientStoreSession();
  }

  @Override
  public long getSessionId() {
    return wrappedEntity.getSessionId();
  }

  @Override
  public boolean isNew() {
    return wrappedEntity.isNew();
  }

  @Override
  public boolean isNewOrTemporary() {
    return wrappedEntity.isNewOrTemporary();
  }

  @Override
  public boolean isSaved() {
    return wrappedEntity.isSaved();
  }

  @Override
  public boolean isRemoved() {
    return wrappedEntity.isRemoved();
  }

  @Override
  public boolean isRemovedOrTemporary() {
    return wrappedEntity.isRemovedOrTemporary();
  }

  @Override
  public boolean isTemporary() {
    return wrappedEntity.isTemporary();
  }

  /**
   * Reports only the wrapped entity's flag; the wrapper itself does not refuse the setters and
   * deletes further down.
   */
  @Override
  public boolean isReadonly() {
    return wrappedEntity.isReadonly();
  }

  @Override
  public boolean wasNew() {
    return wrappedEntity.wasNew();
  }

  @Override
  public boolean wasSaved() {
    return wrappedEntity.wasSaved();
  }

  /**
   * Any IllegalStateException thrown by the wrapped entity reaches the caller unchanged.
   */
  @NotNull
  @Override
  public Entity getPersistentEntity() throws IllegalStateException {
    return wrappedEntity.getPersistentEntity();
  }

  @NotNull
  @Override
  public List<Pair<String, EntityIterable>> getIncomingLinks() {
    return wrappedEntity.getIncomingLinks();
  }

  @Override
  public void deleteInternal() {
    wrappedEntity.deleteInternal();
  }

  @Override
  public long getLinksSize(@NotNull String linkName) {
    return wrappedEntity.getLinksSize(linkName);
  }

  @Override
  public void deleteBlobString(@NotNull String blobName) {
    wrappedEntity.deleteBlobString(blobName);
  }

  @Override
  public boolean hasChanges() {
    return wrappedEntity.hasChanges();
  }

  @Override
  public boolean hasChanges(String property) {
    return wrappedEntity.hasChanges(property);
  }

  @Override
  public boolean hasChangesExcepting(String[] properties) {
    return wrappedEntity.hasChangesExcepting(properties);
  }

  /**
   * The single-name and set-of-names overloads of getAddedLinks and getRemovedLinks each forward
   * to the matching overload on the wrapped entity.
   */
  @Override
  public EntityIterable getAddedLinks(String name) {
    return wrappedEntity.getAddedLinks(name);
  }

  @Override
  public EntityIterable getRemovedLinks(String name) {
    return wrappedEntity.getRemovedLinks(name);
  }

  @Override
  public EntityIterable getAddedLinks(Set<String> linkNames) {
    return wrappedEntity.getAddedLinks(linkNames);
  }

  @Override
  public EntityIterable getRemovedLinks(Set<String> linkNames) {
    return wrappedEntity.getRemovedLinks(linkNames);
  }

  @Override
  public StackTraceElement getEntityCreationPosition() {
    return wrappedEntity.getEntityCreationPosition();
  }

  @Override
  public String getDebugPresentation() {
    return wrappedEntity.getDebugPresentation();
  }

  @NotNull
  @Override
  public EntityStore getStore() {
    return wrappedEntity.getStore();
  }

  @NotNull
  @Override
  public EntityId getId() {
    return wrappedEntity.getId();
  }

  @NotNull
  @Override
  public String toIdString() {
    return wrappedEntity.toIdString();
  }

  @NotNull
  @Override
  public String getType() {
    return wrappedEntity.getType();
  }

  @Override
  public int getVersion() {
    return wrappedEntity.getVersion();
  }

  @Nullable
  @Override
  public Entity getUpToDateVersion() {
    return wrappedEntity.getUpToDateVersion();
  }

  @Override
  public boolean isUpToDate() {
    return wrappedEntity.isUpToDate();
  }

  @Override
  public void newVersion() {
    wrappedEntity.newVersion();
  }

  @NotNull
  @Override
  public List<Entity> getHistory() {
    return wrappedEntity.getHistory();
  }

  @Nullable
  @Override
  public Entity getNextVersion() {
    return wrappedEntity.getNextVersion();
  }

  @Nullable
  @Override
  public Entity getPreviousVersion() {
    return wrappedEntity.getPreviousVersion();
  }

  /**
   * Mutating calls forward to the same entity the change refers to, so a delete or write through
   * the wrapper acts on that session entity directly.
   */
  @Override
  public void delete() {
    wrappedEntity.delete();
  }

  @Nullable
  @Override
  public Comparable getProperty(@NotNull String propertyName) {
    return wrappedEntity.getProperty(propertyName);
  }

  /**
   * The name and value are forwarded as given; the NotNull annotations ask callers for non-null
   * arguments but nothing here checks them.
   */
  @Override
  public void setProperty(@NotNull String propertyName, @NotNull Comparable value) {
    wrappedEntity.setProperty(propertyName, value);
  }

  @Override
  public void deleteProperty(@NotNull String propertyName) {
    wrappedEntity.deleteProperty(propertyName);
  }

  @NotNull
  @Override
  public List<String> getPropertyNames() {
    return wrappedEntity.getPropertyNames();
  }

  @Nullable
  @Override
  public InputStream getBlob(@NotNull String blobName) {
    return wrappedEntity.getBlob(blobName);
  }

  @Nullable
  @Override
  public String getBlobString(@NotNull String blobName) {
    return wrappedEntity.getBlobString(blobName);
  }

  @Override
  public void setBlob(@NotNull String blobName, @NotNull InputStream blob) {
    wrappedEntity.setBlob(blobName, blob);
  }

  @Override
  public void setBlob(@NotNull String blobName, @NotNull File file) {
    wrappedEntity.setBlob(blobName, file);
  }

  @Override
  public void setBlobString(@NotNull String blobName, @NotNull String blobString) {
    wrappedEntity.setBlobString(blobName, blobString);
  }

  @Override
  public void deleteBlob(@NotNull String blobName) {
    wrappedEntity.deleteBlob(blobName);
  }

  @NotNull
  @Override
  public List<String> getBlobNames() {
    return wrappedEntity.getBlobNames();
  }

  @Override
  public void addLink(@NotNull String linkName, @NotNull Entity target) {
    wrappedEntity.addLink(linkName, target);
  }

  @Nullable
  @Override
  public Entity getLink(@NotNull String linkName) {
    return wrappedEntity.getLink(linkName);
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull Collection<String> linkNames) {
    return wrappedEntity.getLinks(linkNames);
  }

  @Override
  public void setLink(@NotNull String linkName, @NotNull Entity target) {
    wrappedEntity.setLink(linkName, target);
  }

  @NotNull
  @Override
  public EntityIterable getLinks(@NotNull String linkName) {
    return wrappedEntity.getLinks(linkName);
  }

  @Override
  public void deleteLink(@NotNull String linkName, @NotNull Entity entity) {
    wrappedEntity.deleteLink(linkName, entity);
  }

  @Override
  public void deleteLinks(@NotNull String linkName) {
    wrappedEntity.deleteLinks(linkName);
  }

  @Override
  public void clearCaches() {
    wrappedEntity.clearCaches();
  }

  @NotNull
  @Override
  public List<String> getLinkNames() {
    return wrappedEntity.getLinkNames();
  }

  @Override
  public void markAsTemporary() {
    wrappedEntity.markAsTemporary();
  }

  /**
   * The wrapped entity compares itself against o; if o is itself a wrapper it is passed on as is,
   * not unwrapped.
   */
  @Override
  public int compareTo(Entity o) {
    return wrappedEntity.compareTo(o);
  }

  /**
   * obj is passed through as given, so the result is whatever the wrapped entity's equals says
   * about obj.
   */
  @Override
  public boolean equals(Object obj) {
    return wrappedEntity.equals(obj);
  }

  /**
   * Comes from the same wrapped entity as equals, so both methods rest on one object.
   */
  @Override
  public int hashCode() {
    return wrappedEntity.hashCode();
  }
}

// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.io.File;
import java.io.InputStream;
import java.util.Collection;
import java.util.List;

/** One stored object: a type, an id, properties, blobs and named links to other entities. */
public interface Entity extends Comparable<Entity> {
  EntityStore getStore();

  EntityId getId();

  String toIdString();

  String getType();

  int getVersion();

  Entity getUpToDateVersion();

  boolean isUpToDate();

  void newVersion();

  List<Entity> getHistory();

  Entity getNextVersion();

  Entity getPreviousVersion();

  void delete();

  Comparable getProperty(String propertyName);

  void setProperty(String propertyName, Comparable value);

  void deleteProperty(String propertyName);

  List<String> getPropertyNames();

  InputStream getBlob(String blobName);

  String getBlobString(String blobName);

  void setBlob(String blobName, InputStream blob);

  void setBlob(String blobName, File file);

  void setBlobString(String blobName, String blobString);

  void deleteBlob(String blobName);

  List<String> getBlobNames();

  void addLink(String linkName, Entity target);

  Entity getLink(String linkName);

  EntityIterable getLinks(Collection<String> linkNames);

  void setLink(String linkName, Entity target);

  EntityIterable getLinks(String linkName);

  void deleteLink(String linkName, Entity entity);

  void deleteLinks(String linkName);

  void clearCaches();

  List<String> getLinkNames();

  /** Makes the entity temporary: it stays in memory and no session's flush or commit saves it. */
  void markAsTemporary();
}

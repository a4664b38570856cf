// Stand-in for the entity store API: written from this project's callers.
package jetbrains.exodus.database;

import java.io.File;

/** The committed data of the store, kept in memory and saved under its location folder. */
public interface PersistentEntityStore extends EntityStore {
  String getLocation();

  long getStoreSize();

  /** The total length of all committed blobs, in bytes. */
  long getBlobsSize();

  StoreSession getThreadSession();

  /** Begins a session on the current thread. */
  StoreSession beginSession();

  /** The committed entity with the id, or null when there is none. */
  Entity getEntity(EntityId id);

  CacheStatistics getEntityIterableCache();

  CacheStatistics getEntityCache();

  BlobVault getBlobVault();

  /** What a cache of the store holds and how often it answered. */
  interface CacheStatistics {
    int count();

    double hitRate();

    /** Drops what the cache holds, so later reads are worked out afresh. */
    void clear();
  }

  /** Where the store keeps blobs. */
  interface BlobVault {
    double getStringContentCacheHitRate();
  }

  int getEntityTypeId(String entityType);

  String getEntityType(int entityTypeId);

  void setBackupPath(String path);

  void asyncBackup();

  File backup() throws Exception;

  long getBackupStartTicks();

  Throwable getBackupException();

  long getTransactionCount();

  double getTransactionsPerSecond();
}

/*
 * Tracks the disk space used by the entity store, its text index and the backup folder. invalidate
 * measures the store and index sizes and the backup folder size and keeps them in volatile fields.
 * getStorageSize adds them up and, once invalidate has run at least once, also adds the blob size
 * read from the store at call time.
 */
package jetbrains.charisma.persistent;

import java.io.File;

import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.exodus.textindex.TextIndexManager;
import jetbrains.exodus.util.IOUtil;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeArithmetics;
import jetbrains.mps.baseLanguage.dates.runtime.DateTimeOperations;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DiskSpaceManagement {
  protected static Log log = LogFactory.getLog(DiskSpaceManagement.class);
  private volatile long storageSize;
  private volatile long backupSize = 0L;
  private volatile boolean onceInvalidated;

  public DiskSpaceManagement() {
    this.storageSize = 0;
    this.onceInvalidated = false;
  }

  public long getStorageSize() {
    // Before the first invalidate, both cached sizes are zero and blobs are not counted, so the
    // result is 0.
    long result = this.storageSize + this.backupSize;
    if (onceInvalidated) {
      final PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
      result += store.getBlobsSize();
    }
    return result;
  }

  public void invalidate() {
    final Long started = System.currentTimeMillis();
    PersistentEntityStore store = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
    if (log.isInfoEnabled()) {
      log.info("Started calculation of occupied disk space for '" + store.getLocation() + "'...");
    }
    this.storageSize = store.getStoreSize() + ((TextIndexManager) ServiceLocator.getBean("textIndexManager")).getStoreSize();
    long backupSize = 0L;
    // Only the configured database.backup.location is measured, and only when it names an existing
    // directory; otherwise the backup size is 0.
    String backupLocation = ServiceLocator.getResolver().parseStringValue("database.backup.location");
    if (StringUtils.isNotEmpty(backupLocation)) {
      File dir = new File(backupLocation);
      if (dir.exists() && dir.isDirectory()) {
        backupSize = IOUtil.getDirectorySize(dir, "", false);
      }
    }
    // The field is assigned once, after the measurement, so readers never see a partly summed
    // value.
    this.backupSize = backupSize;

    store.getBlobsSize();

    // Set only after the sizes are stored, so getStorageSize starts adding blob sizes only once
    // real sizes are in place.
    onceInvalidated = true;

    if (log.isInfoEnabled()) {
      // The logged figure is storageSize alone, without the backup or blob sizes.
      log.info("Occupied disk space calculated for '" + store.getLocation() + "' in " + DateTimeOperations.convert(DateTimeArithmetics.minus(Long.valueOf(System.currentTimeMillis()), started)) + "ms: [" + storageSize + "]");
    }
  }
}

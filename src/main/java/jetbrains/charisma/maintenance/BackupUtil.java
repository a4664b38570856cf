/*
 * Provides static helpers for the backup folder named by the databaseBackupConfig entity's
 * backupLocation, with system properties resolved. getBackups lists the folder's entries newest
 * first. deleteBackup removes one entry, but only when given a plain name.
 * deleteBackupsExceptingLast walks the getBackups order and deletes every entry after the first.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.io.File;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class BackupUtil {
  private  BackupUtil() {
  }

  /**
   * Returns null rather than an empty sequence when the location is missing, is not a directory,
   * or cannot be listed. The list holds every entry, subdirectories included. The false flag sorts
   * by lastModified in descending order, and deleteBackupsExceptingLast relies on that order.
   */
  static Iterable<File> getBackups() {
    File file = new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "backupLocation", String.class, null)));
    Iterable<File> backups = null;
    if (file.exists() && file.isDirectory()) {
      File[] files = file.listFiles();
      if (files != null) {
        backups = Sequence.fromIterable(Sequence.fromArray(files)).sort(new ISelector<File, Comparable<?>>() {
          public Comparable<?> select(File it) {
            return it.lastModified();
          }
        }, false);
      }
    }
    return backups;
  }

  /**
   * Returns false for a name that is not plain, for a missing folder, when File.delete fails, or
   * when the delete throws SecurityException. Nothing is thrown to the caller.
   */
  static boolean deleteBackup(String name) {
    final File backupFolder = new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "backupLocation", String.class, null)));
    boolean deleteOk;
    if (!(isPlainFileName(name))) {
      return false;
    }
    if (backupFolder.exists() && backupFolder.isDirectory()) {
      final File fileToRemove = new File(backupFolder, name);
      try {
        deleteOk = fileToRemove.delete();
      } catch (SecurityException e) {
        deleteOk = false;
      }
      return deleteOk;
    }
    return false;
  }

  private static boolean isPlainFileName(String name) {
    // For example, "backup.zip" passes, while "", ".", "..", "a/b" and "a\\b" are all rejected.
    // This keeps deletion inside the backup folder.
    return name != null && name.length() > 0 && name.indexOf('/') < 0 && name.indexOf('\\') < 0 && !(".".equals(name)) && !("..".equals(name));
  }

  /**
   * Skips only the first entry, which is the most recently modified given getBackups' order. Each
   * remaining entry is deleted by name, and any deletion that fails is ignored.
   */
  static void deleteBackupsExceptingLast() {
    boolean first = true;
    for (File f : Sequence.fromIterable(getBackups())) {
      if (first) {
        first = false;
        continue;
      }
      deleteBackup(f.getName());
    }
  }
}

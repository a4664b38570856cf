/*
 * Action of the CronDatabaseBackup rule: runs a backup of the persistent entity store. Before
 * backing up, it checks for free disk space. Any failure, including the disk-space check, is
 * caught, and each user in the backup config's "notifiedUsers" is told about it.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.PersistentEntityStore;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class AdministrativeTasks_CronDatabaseBackup_Then implements Then {
  Rule rule;

  public AdministrativeTasks_CronDatabaseBackup_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> _ctx, WorkingMemory _wm) {
    try {
      // Throwing here sends a low-disk-space condition down the same reporting path as a failed
      // backup.
      if (!CharismaLicenseChecker.isEnoughDiskSpace()) {
        throw new Exception("Not enough disk space to make backup.");
      }
      PersistentEntityStore persistentStore = (PersistentEntityStore) ServiceLocator.getBean("persistentEntityStore");
      persistentStore.backup();
    } catch (Throwable t) {
      // Runs only when something was thrown; a successful backup notifies nobody from this method.
      // Every entity in "notifiedUsers" receives notifyBackupStatus with the throwable.
      for (Entity it : Sequence.fromIterable(new StaticTypedIterableDecorator("User", AssociationSemantics.getToMany(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "notifiedUsers"))).toListSequence()) {
        ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).notifyBackupStatus(t, it);
      }
    }
  }

  public Rule getRule() {
    return rule;
  }

}

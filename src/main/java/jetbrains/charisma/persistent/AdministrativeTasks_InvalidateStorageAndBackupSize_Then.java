/*
 * Action run when the storage-and-backup-size rule fires. It reads the licensed disk space and
 * asks the diskSpaceManagement bean to invalidate, except when that value equals
 * Integer.MAX_VALUE; the map and working memory arguments are not read.
 */
package jetbrains.charisma.persistent;

import java.util.Map;

import jetbrains.charisma.main.CharismaLicenseChecker;
import jetbrains.charisma.main.CharismaLicenseCheckerContainer;
import jetbrains.mps.businessRules.runtime.Rule;
import jetbrains.mps.businessRules.runtime.Then;
import jetbrains.mps.businessRules.runtime.WorkingMemory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

public class AdministrativeTasks_InvalidateStorageAndBackupSize_Then implements Then {

  Rule rule;

  public AdministrativeTasks_InvalidateStorageAndBackupSize_Then(Rule rule) {
    this.rule = rule;
  }

  public void run(Map<String, Object> map, WorkingMemory memory) {
    // IF CharismaLicenseChecker.getDiskSpace() != Integer.MAX_VALUE
    int diskSpace;
    // The static getDiskSpace call is made while holding the monitor of the charismaLicenseChecker
    // bean, so it is serialised with other code that synchronises on that same bean.
    synchronized (((CharismaLicenseCheckerContainer)ServiceLocator.getBean("charismaLicenseChecker"))) {
      diskSpace = CharismaLicenseChecker.getDiskSpace();
    }

    // With Integer.MAX_VALUE the invalidate call is skipped.
    if (diskSpace != Integer.MAX_VALUE) {
      // invalidate()
      ((jetbrains.charisma.persistent.DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).invalidate();
    }
  }

  public Rule getRule() {
    return this.rule;
  }

}

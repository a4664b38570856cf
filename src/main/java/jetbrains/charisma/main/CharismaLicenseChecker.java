package jetbrains.charisma.main;

import jetbrains.charisma.license.runtime.LicenseFlags;
import jetbrains.charisma.persistent.DiskSpaceManagement;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.UserConstraintValidationException;
import jetbrains.mps.baseLanguage.tuples.runtime.MultiTuple;
import jetbrains.mps.baseLanguage.tuples.runtime.Tuples;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

/**
 * Licence limits and flags. This build holds no licence and can validate none: there is no free
 * licence to install, every key is refused, and every limit and flag reads as unlicensed (no users,
 * reporters, projects, issues or disk space; restrictions in force, features off; expired).
 */
public class CharismaLicenseChecker {
  public static final String INVALID_LICENSE = "License key is not valid.";

  private CharismaLicenseChecker() {
  }

  /**
   * The built-in free licence as (user name, key). There is none: both parts are null.
   */
  public static Tuples._2<String, String> getFreeLicense() {
    return MultiTuple.<String, String>from(null, null);
  }

  /**
   * Null for a valid key, else the reason. No key is valid here.
   */
  public static String getLicenseError(String username, String licenseKey) {
    if (username == null || username.trim().length() == 0) {
      return "User name is empty.";
    }
    if (licenseKey == null || licenseKey.trim().length() == 0) {
      return "License key is empty.";
    }
    return INVALID_LICENSE;
  }

  public static boolean checkFlag(LicenseFlags flag) {
    return flag.getUnlicensedValue();
  }

  public static int getUserCount() {
    return 0;
  }

  public static int getReporterCount() {
    return 0;
  }

  public static int getProjectCount() {
    return 0;
  }

  public static long getIssueCount() {
    return 0L;
  }

  /**
   * Allowed storage in MiB; Integer.MAX_VALUE would mean no limit.
   */
  public static int getDiskSpace() {
    return 0;
  }

  /**
   * Milliseconds since the epoch; 0 means long expired.
   */
  public static long getLicenseExpirationTime() {
    return 0L;
  }

  public static long getLicenseFreeUpdateEnd() {
    return 0L;
  }

  /**
   * False once the storage is larger than the allowed disk space.
   */
  public static boolean isEnoughDiskSpace() {
    int allowed = getDiskSpace();
    if (allowed == Integer.MAX_VALUE) {
      return true;
    }
    long usedMiB = ((DiskSpaceManagement) ServiceLocator.getBean("diskSpaceManagement")).getStorageSize() >> 20;
    return usedMiB <= allowed;
  }

  public static void checkIsEnoughDiskSpace() {
    if (!isEnoughDiskSpace()) {
      throw new ConstraintsValidationException(new UserConstraintValidationException("Can't save due to license restrictions: disk space limit exceeded."));
    }
  }
}

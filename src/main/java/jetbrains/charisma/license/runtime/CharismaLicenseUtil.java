package jetbrains.charisma.license.runtime;

/**
 * Licence limits shared by the limitation table and the update check.
 */
public class CharismaLicenseUtil {
  /**
   * The reporter count that stands for "no reporter limit"; the limitation table and the update
   * check leave such a limit out.
   */
  public static final int MAX_REPORTER_PACK_SIZE = Integer.MAX_VALUE;

  private CharismaLicenseUtil() {
  }
}

package jetbrains.charisma.main;

/**
 * The "charismaLicenseChecker" bean. Code that counts entities against a licence limit and then
 * creates one holds this object's monitor, so two creations cannot both pass the same count.
 * The limits themselves are read through CharismaLicenseChecker.
 */
public class CharismaLicenseCheckerContainer {
  public CharismaLicenseCheckerContainer() {
  }
}

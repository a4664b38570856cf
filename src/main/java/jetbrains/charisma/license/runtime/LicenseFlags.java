package jetbrains.charisma.license.runtime;

/**
 * The switches a licence may carry. A restriction is in force unless a licence lifts it; a feature
 * is off unless a licence grants it. With no valid licence, each flag reads as its unlicensed value.
 */
public enum LicenseFlags {
  BAN_GUEST_FORBIDDEN(true),
  CHANGE_LOGO_FORBIDDEN(true),
  HOSTED_SOLUTION(false),
  HTTPS_ENABLED(false),
  LDAP_INTEGRATION(false);

  private final boolean restriction;

  LicenseFlags(boolean restriction) {
    this.restriction = restriction;
  }

  /**
   * The flag's value when no licence is installed: true for a restriction, false for a feature.
   */
  public boolean getUnlicensedValue() {
    return restriction;
  }
}

// Plain stand-in for the vendor account service (JBA) side of the application: the sign-in service
// itself is not available, so the account name comes from a local setting.
package jetbrains.youtrack.jba.main;

/**
 * Knows the vendor account that a hosted installation belongs to. Here the name is read from the
 * system property "jba.user.name"; without it there is no account.
 */
public class JbaAppLifecycleListenerImpl {
  public static final String USER_NAME_PROPERTY = "jba.user.name";

  public JbaAppLifecycleListenerImpl() {
  }

  /**
   * The account's user name, or null when none is configured.
   */
  public static String getJBAUserName() {
    String name = System.getProperty(USER_NAME_PROPERTY);
    return (name == null || name.trim().length() == 0 ? null : name.trim());
  }
}

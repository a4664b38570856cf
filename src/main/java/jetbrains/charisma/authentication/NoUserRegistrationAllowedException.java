package jetbrains.charisma.authentication;

/**
 * A log-in from outside (OpenID, LDAP, ...) would need a new user, and users may not register now
 * (registration is off or the licence allows no more users).
 */
public class NoUserRegistrationAllowedException extends RuntimeException {
  public NoUserRegistrationAllowedException(String message) {
    super(message);
  }
}

package jetbrains.charisma.authentication;

import jetbrains.exodus.database.Entity;

/**
 * The "authenticationManager" bean: checks log-ins.
 */
public interface IAuthenticationManager {
  /**
   * The user the login (or email) and password belong to; null when they match no one or the user
   * is banned.
   */
  Entity authorize(LoginContext context);

  /**
   * Where new users register.
   */
  String getRegistrationUrl();
}

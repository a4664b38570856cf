package jetbrains.charisma.authentication;

import jetbrains.exodus.database.Entity;

/**
 * A further way to log in (e.g. LDAP). Modules run in ascending priority; one answers the user it
 * recognizes, or null.
 */
public interface IAuthenticationModule {
  Entity authenticate(LoginContext context);

  int getPriority();
}

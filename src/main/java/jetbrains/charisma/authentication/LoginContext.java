package jetbrains.charisma.authentication;

import jetbrains.exodus.database.Entity;

/**
 * One log-in attempt: what the user typed, and the user it has been matched to so far (null until
 * a check succeeds).
 */
public class LoginContext {
  private final String login;
  private final String password;
  private Entity user;

  public LoginContext(String login, String password) {
    this.login = login;
    this.password = password;
  }

  public String getLogin() {
    return login;
  }

  public String getPassword() {
    return password;
  }

  public Entity getUser() {
    return user;
  }

  public void setUser(Entity user) {
    this.user = user;
  }
}

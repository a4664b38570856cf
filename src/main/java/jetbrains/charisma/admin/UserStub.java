package jetbrains.charisma.admin;

/**
 * A user to import: login plus optional full name, email and jabber account.
 */
public interface UserStub {
  String getLogin();

  String getFullName();

  String getEmail();

  String getJabber();
}

// Stand-in for the external tracker's SOAP client bean: written from this project's callers (the security import).
package jetbrains.charisma.jira.client.soap;

/** A user group that has access to a project, with the project role it holds and its members. Filled by {@link SoapXml}. */
public class RemoteGroup {
  private String name;
  private String role;
  private RemoteUser[] users;

  public String getName() {
    return name;
  }

  public void setName(String name) {
    this.name = name;
  }

  public String getRole() {
    return role;
  }

  public void setRole(String role) {
    this.role = role;
  }

  public RemoteUser[] getUsers() {
    return users;
  }

  public void setUsers(RemoteUser[] users) {
    this.users = users;
  }
}

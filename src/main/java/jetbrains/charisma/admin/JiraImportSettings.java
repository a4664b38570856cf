package jetbrains.charisma.admin;

import java.util.HashSet;
import java.util.Set;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.exodus.database.Entity;

/**
 * What one JIRA import job needs: server, credentials, project key, issue types to skip and the
 * options chosen on the import page. The user who starts the import is taken at construction.
 */
public class JiraImportSettings {
  private String jiraUri;
  private String userName;
  private String password;
  private String projectKey;
  private String issueId;
  private Set<String> restrictedIssueTypes = new HashSet<String>();
  private boolean importSecurity;
  private boolean componentsAsTags;
  private final Entity currentUser;

  public JiraImportSettings() {
    currentUser = CurrentUserResidence.getResident();
  }

  public String getJiraUri() {
    return jiraUri;
  }

  public void setJiraUri(String jiraUri) {
    this.jiraUri = jiraUri;
  }

  public String getUserName() {
    return userName;
  }

  public void setUserName(String userName) {
    this.userName = userName;
  }

  public String getPassword() {
    return password;
  }

  public void setPassword(String password) {
    this.password = password;
  }

  public String getProjectKey() {
    return projectKey;
  }

  public void setProjectKey(String projectKey) {
    this.projectKey = projectKey;
  }

  /**
   * Key of the single issue to import, or empty to import the whole project.
   */
  public String getIssueId() {
    return issueId;
  }

  public void setIssueId(String issueId) {
    this.issueId = issueId;
  }

  /**
   * A copy is kept, since the import replaces type names in it with type ids.
   */
  public Set<String> getRestrictedIssueTypes() {
    return restrictedIssueTypes;
  }

  public void setRestrictedIssueTypes(Set<String> restrictedIssueTypes) {
    this.restrictedIssueTypes = (restrictedIssueTypes == null ? new HashSet<String>() : new HashSet<String>(restrictedIssueTypes));
  }

  public boolean getImportSecurity() {
    return importSecurity;
  }

  public void setImportSecurity(Boolean importSecurity) {
    this.importSecurity = importSecurity != null && importSecurity;
  }

  public boolean getComponentsAsTags() {
    return componentsAsTags;
  }

  public void setComponentsAsTags(Boolean componentsAsTags) {
    this.componentsAsTags = componentsAsTags != null && componentsAsTags;
  }

  public Entity getCurrentUser() {
    return currentUser;
  }
}

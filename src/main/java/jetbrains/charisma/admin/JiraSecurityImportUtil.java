/*
 * For each group JIRA reports for a project, finds or creates a user group of the same trimmed
 * name, adds the group's JIRA users to it and binds the group's named role to the local project.
 * Users come from JiraImportUtil.findOrCreateUser. The project must already exist locally under
 * the JIRA key; otherwise nothing happens.
 */
package jetbrains.charisma.admin;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.jira.client.soap.JiraSoapClient;
import jetbrains.charisma.jira.client.soap.RemoteGroup;
import jetbrains.charisma.jira.client.soap.RemoteProject;
import jetbrains.charisma.jira.client.soap.RemoteUser;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Brings the groups that have access to a JIRA project in as user groups with their members, and
 * gives each group the role of the same name in the imported project.
 */
public class JiraSecurityImportUtil {
  protected static Log log = LogFactory.getLog(JiraSecurityImportUtil.class);

  public JiraSecurityImportUtil() {
  }

  /**
   * Does nothing unless importSecurity is set. Groups are matched by name and created when
   * missing; members are added, never removed. A group whose role does not exist here gets no role.
   */
  public static void importProjectSecurity(RemoteProject remoteProject, boolean importSecurity, JiraSoapClient client) {
    if (!(importSecurity)) {
      return;
    }
    // The local project is looked up by the JIRA project key; if that project has not been
    // imported yet, security is skipped.
    Entity project = ProjectImpl.findProject(remoteProject.getKey());
    if (EntityOperations.equals(project, null)) {
      return;
    }
    for (RemoteGroup rg : client.getProjectGroups(remoteProject)) {
      // Group names are trimmed; a blank name is skipped along with its users and role.
      String name = StringUtils.trim(rg.getName());
      if (StringUtils.isEmpty(name)) {
        continue;
      }
      Entity group = UserGroupImpl.findUserGroup(name);
      if (EntityOperations.equals(group, null)) {
        group = UserGroupImpl.constructor(name);
      }
      for (RemoteUser ru : rg.getUsers()) {
        Entity user = JiraImportUtil.findOrCreateUser(ru);
        // A membership is added only once, so rerunning the import adds no duplicate links.
        if (!(QueryOperations.contains(AssociationSemantics.getToMany(user, "groups"), group))) {
          UndirectedAssociationSemantics.createManyToMany(user, "groups", "users", group);
        }
      }
      // The role is looked up by its trimmed name; an empty role name counts as no role.
      Entity role = (StringUtils.isEmpty(rg.getRole()) ? null : QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", StringUtils.trim(rg.getRole())))));
      if (EntityOperations.equals(role, null)) {
        if (log.isDebugEnabled()) {
          log.debug("No role [" + rg.getRole() + "] for group [" + name + "]");
        }
        continue;
      }
      // Reuses the group's existing UserRole for this role, if there is one, instead of making
      // another.
      Entity userRole = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(group, "groupRoles"), "UserRole", new LinkEqual("role", role)));
      if (EntityOperations.equals(userRole, null)) {
        // A new group role is bound only to this project.
        userRole = UserRoleImpl.createRoleForGroup(group, role);
        DirectedAssociationSemantics.createToMany(userRole, "projects", project);
      } else if (!(QueryOperations.isEmpty(AssociationSemantics.getToMany(userRole, "projects"))) && !(QueryOperations.contains(AssociationSemantics.getToMany(userRole, "projects"), project))) {
        DirectedAssociationSemantics.createToMany(userRole, "projects", project);
      }
    }
  }
}

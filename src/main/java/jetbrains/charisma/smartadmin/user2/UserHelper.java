package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.ArrayList;
import java.util.List;

import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.user.IsReporterUtil;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

/**
 * The user search of the Users page and of the users REST resource.
 */
public class UserHelper {
  private UserHelper() {
  }

  /**
   * The users that match every given filter: the text (part of the login, full name or e-mail,
   * case ignored), membership of the group, the role (in the project, if one is given), access to
   * the project, the permission (in the project, if one is given), being online, and the reporter
   * filter. A null filter lets every user through.
   */
  public static Iterable<Entity> getFilteredUsers(String query, Entity group, Entity role, Entity project, Entity permission, Boolean online, ReporterFilter reporter) {
    Iterable<Entity> users = (group != null ? ((UserGroupImpl) DnqUtils.getPersistentClassInstance(group, "UserGroup")).getUsers(group) : QueryOperations.queryGetAll("User"));
    if (reporter == ReporterFilter.REPORTERS_ONLY || reporter == ReporterFilter.NO_REPORTERS) {
      users = IsReporterUtil.filterReporters(users, reporter == ReporterFilter.REPORTERS_ONLY);
    }
    String text = StringUtils.trimToNull(query);
    List<Entity> result = new ArrayList<Entity>();
    for (Entity user : users) {
      UserImpl userImpl = (UserImpl) DnqUtils.getPersistentClassInstance(user, "User");
      if (text != null && !(matches(user, "login", text) || matches(user, "fullName", text) || matches(user, "email", text))) {
        continue;
      }
      if ((role != null || project != null) && !(hasUserRole(userImpl.getUserRoles(user), role, project))) {
        continue;
      }
      if (permission != null && !((project != null ? userImpl.hasPermission(permission, project, user) : userImpl.hasPermission(permission, user)))) {
        continue;
      }
      if (online != null && online.booleanValue() && !(userImpl.isOnline(user))) {
        continue;
      }
      result.add(user);
    }
    return result;
  }

  private static boolean matches(Entity user, String property, String text) {
    return StringUtils.containsIgnoreCase((String) PrimitiveAssociationSemantics.get(user, property, String.class, null), text);
  }

  /**
   * A user role that is the role (any role when null) and covers the project (any project when
   * null; a user role without projects covers all of them).
   */
  private static boolean hasUserRole(Iterable<Entity> userRoles, Entity role, Entity project) {
    for (Entity userRole : userRoles) {
      if (role != null && !(role.equals(AssociationSemantics.getToOne(userRole, "role")))) {
        continue;
      }
      if (project == null) {
        return true;
      }
      Iterable<Entity> projects = AssociationSemantics.getToMany(userRole, "projects");
      if (QueryOperations.isEmpty(projects) || QueryOperations.contains(projects, project)) {
        return true;
      }
    }
    return false;
  }
}

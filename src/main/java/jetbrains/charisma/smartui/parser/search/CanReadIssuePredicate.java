/*
 * Predicate that rejects search candidates the current user may not read. Objects that are not
 * ProjectContextual, or whose matching project is null, always pass. Otherwise the user needs
 * READ_ISSUE permission in that project, and if the object is an IssueFilterField whose value is
 * an Issue, that issue must also be readable with READ. One shared instance is available through
 * get().
 */
package jetbrains.charisma.smartui.parser.search;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IssueFilterField;
import jetbrains.charisma.smartui.parser.filterCreator.ProjectContextual;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class CanReadIssuePredicate implements IPredicate<Object> {
  /**
   * Shared instance returned by get(); the predicate holds no state of its own.
   */
  private static CanReadIssuePredicate instance = new CanReadIssuePredicate();

  public CanReadIssuePredicate() {
  }

  @Override
  public boolean matches(Object o) {
    if (o instanceof ProjectContextual) {
      final Entity project = ((ProjectContextual) o).getMatchingProject();
      if (!(EntityOperations.equals(project, null))) {
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.READ_ISSUE.get(), project, CurrentUserResidence.getResident()))) {
          return false;
        }
        // Reached only after the project permission passes, so an issue the user cannot read is
        // still rejected inside a readable project.
        if (o instanceof IssueFilterField) {
          Object filterValue = ((IssueFilterField) o).getFilterValue();
          if (DnqUtils._instanceOf(filterValue, "Issue") && !(((IssueImpl) DnqUtils.getPersistentClassInstance(DnqUtils.cast(filterValue, "Issue"), "Issue")).isAccessible(OperationImpl.READ.get(), CurrentUserResidence.getResident(), DnqUtils.cast(filterValue, "Issue")))) {
            return false;
          }
        }
        return true;
      }
    }
    return true;
  }

  public static CanReadIssuePredicate get() {
    return instance;
  }
}

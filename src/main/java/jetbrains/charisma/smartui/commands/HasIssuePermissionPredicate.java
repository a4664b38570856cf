/*
 * Filters issue values by whether the current user can read them. matches accepts only values
 * whose filter value is an Issue entity, then asks matchesIssue, which asks the issue's persistent
 * class for read access.
 */
package jetbrains.charisma.smartui.commands;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.smartui.parser.filterCreator.IFilterField;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.parser.runtime.prefixTree.IPredicate;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Keeps the issue values that the current user can read.
 */
public class HasIssuePermissionPredicate implements IPredicate<IFilterField> {
  public HasIssuePermissionPredicate() {
  }

  public boolean matches(IFilterField value) {
    Object issue = (value == null ? null : value.getFilterValue());
    return issue instanceof Entity && DnqUtils._instanceOf(issue, "Issue") && matchesIssue((Entity) issue);
  }

  public boolean matchesIssue(Entity issue) {
    // Checks the resident user at call time. Direct callers must pass an Issue entity, since the
    // type guard is only in matches.
    return ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).isAccessible(OperationImpl.READ.get(), CurrentUserResidence.getResident(), issue);
  }
}

/*
 * Reads and writes an issue's priority as a string through the project's priority custom field
 * supplied by the "issuePriority" bean. getPriority falls back to "Normal" when the project has no
 * such field, and the isCritical/isShowStopper checks compare that string case-insensitively.
 * Incoming strings are accepted either as a priority name or as a number that the bean maps to a
 * name.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.IssuePrioritySuppliedField;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssuePriorityService {
  public IssuePriorityService() {
  }

  public static Entity getPriorityProjectCustomField(Entity _this) {
    // The project comes from the issue through IssueImpl.getProject, and the field is never
    // created here.
    return ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getProjectField(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getProject(_this), false);
  }

  public static String getPriority(Entity _this) {
    Entity field = IssuePriorityService.getPriorityProjectCustomField(_this);
    // Default that is returned when the project has no priority field; getNormalPrioroty returns
    // the same constant.
    String priority = "Normal";
    if (!(EntityOperations.equals(field, null))) {
      priority = ((ProjectCustomFieldImpl)DnqUtils.<ProjectCustomFieldImpl>getPersistentClassInstance(field, "ProjectCustomField")).getValuePresentation(_this, field);
    }
    return priority;
  }

  public static void setPriority(Entity _this, String priority, boolean createIfNeeded) {
    ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).setValue(_this, priority, createIfNeeded);
  }

  public static void setShowStopper(Entity _this) {
    // The value must match the "Show-stopper" string that isShowStopper compares against;
    // createIfNeeded is true here, unlike the string-based setter.
    IssuePriorityService.setPriority(_this, "Show-stopper", true);
  }

  public static String getPriorityCssClassName(Entity _this) {
    return ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getCssClassName(_this);
  }

  public static boolean isCriticalOrHigher(Entity _this) {
    // Each check calls getPriority separately, so the field value is read twice.
    return IssuePriorityService.isCritical(_this) || IssuePriorityService.isShowStopper(_this);
  }

  public static boolean isCritical(Entity _this) {
    return IssuePriorityService.getPriority(_this).equalsIgnoreCase("Critical");
  }

  public static boolean isShowStopper(Entity _this) {
    return IssuePriorityService.getPriority(_this).equalsIgnoreCase("Show-stopper");
  }

  public static void setPriorityFromValueString(Entity _this, String priority) {
    // Resolution order: the string as a priority the project accepts, then an integer that the
    // project maps to a priority, otherwise null. For example, "Critical" is set directly, "2" is
    // set only if getPriorityFromNumber maps it, and "abc" fails parsing and clears the priority.
    // createIfNeeded is false in every branch.
    if (((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).canSetPriority(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getProject(_this), priority)) {
      IssuePriorityService.setPriority(_this, priority, false);
    } else {
      String actualPriority = null;
      try {
        Integer priorityNumber = Integer.valueOf(priority);
        actualPriority = ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(((IssueImpl)DnqUtils.getPersistentClassInstance(_this, "Issue")).getProject(_this), priorityNumber.intValue());
      } catch (NumberFormatException ignore) {
      }
      if (actualPriority != null) {
        IssuePriorityService.setPriority(_this, actualPriority, false);
      } else {
        IssuePriorityService.setPriority(_this, null, false);
      }
    }
  }

  /**
   * Here _this is a project, not an issue as in getPriorityProjectCustomField.
   */
  public static Entity getPriorityField(Entity _this) {
    return ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getProjectField(_this, false);
  }

  public static String getNormalPrioroty(Entity _this) {
    return "Normal";
  }

  public static String getPriorityValueFromString(Entity _this, String priority) {
    // Same resolution as setPriorityFromValueString, but it uses the project-independent bean
    // methods and writes nothing; unrecognized input comes back unchanged, so "abc" returns "abc"
    // instead of null.
    if (((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).canSetPriority(priority)) {
      return priority;
    } else {
      String actualPriority = null;
      try {
        Integer priorityNumber = Integer.valueOf(priority);
        actualPriority = ((IssuePrioritySuppliedField)ServiceLocator.getBean("issuePriority")).getPriorityFromNumber(priorityNumber.intValue());
      } catch (NumberFormatException ignore) {
      }
      if (actualPriority != null) {
        return actualPriority;
      } else {
        return priority;
      }
    }
  }
}

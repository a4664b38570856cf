/*
 * Reads and writes an issue's type through the "issueType" supplied-field bean. The fixed-name
 * setters delegate to setType with creation enabled, and getType falls back to a default name when
 * the project has no type field.
 */
package jetbrains.charisma.service;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.customfields.predefined.IssueTypeSuppliedField;
import jetbrains.charisma.persistence.customfields.ProjectCustomFieldImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class IssueTypeService {


  /**
   * The project comes from IssueImpl.getProject, and the type field is looked up without creating
   * it. A project without the field gives "Issue"; otherwise the result is the field's
   * presentation of this issue's value.
   */
  public static String getType(Entity issue) {
    Entity issueTypeField = ((IssueTypeSuppliedField) ServiceLocator.getBean("issueType")).getProjectField(((IssueImpl) (DnqUtils.getPersistentClassInstance(issue, "Issue"))).getProject(issue), false);
    String type = "Issue";
    if (!(EntityOperations.equals(issueTypeField, null))) {
      type = ((ProjectCustomFieldImpl) (DnqUtils.getPersistentClassInstance(issueTypeField, "ProjectCustomField"))).getValuePresentation(issue, issueTypeField);
    }
    return type;
  }


  /**
   * Hands the name and createIfNew straight to the supplied field. The three named setters below
   * all pass true.
   */
  public static void setType(Entity issue, String type, boolean createIfNew) {
    IssueTypeSuppliedField typeField = (IssueTypeSuppliedField) ServiceLocator.getBean("issueType");
    typeField.setValue(issue, type, createIfNew);
  }


  public static void setException(Entity issue) {
    IssueTypeService.setType(issue, "Exception", true);
  }


  public static void setTask(Entity issue) {
    IssueTypeService.setType(issue, "Task", true);
  }


  public static void setBug(Entity issue) {
    IssueTypeService.setType(issue, "Bug", true);
  }


  /**
   * Only looks up the field; it never creates it.
   */
  public static Entity getTypeField(Entity project) {
    IssueTypeSuppliedField typeField = (IssueTypeSuppliedField) ServiceLocator.getBean("issueType");
    return typeField.getProjectField(project, false);
  }

}

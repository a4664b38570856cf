package jetbrains.charisma.workflow.exceptions;

/**
 * A workflow rule used a field that the entity does not have, e.g. a custom field the project
 * lacks ("IssueCustomField") or a property of another entity type.
 */
public class UnknownFieldException extends WorkflowException {
  public static final String ISSUE_CUSTOM_FIELD = "IssueCustomField";
  private final String entityType;
  private final String fieldName;

  public UnknownFieldException(String entityType, String fieldName) {
    super("Unknown field: " + (ISSUE_CUSTOM_FIELD.equals(entityType) ? fieldName : entityType + "." + fieldName));
    this.entityType = entityType;
    this.fieldName = fieldName;
  }

  public String getEntityType() {
    return entityType;
  }

  public String getFieldName() {
    return fieldName;
  }

  /**
   * True for a field of an issue (a custom field or an issue property).
   */
  public boolean isIssueField() {
    return ISSUE_CUSTOM_FIELD.equals(entityType) || "Issue".equals(entityType);
  }
}

package jetbrains.charisma.workflow.exceptions;

/**
 * An issue cannot be saved until the named field has a value; the editor of that field shows the
 * message.
 */
public class FieldRequiredException extends WorkflowException {
  private final String fieldName;

  public FieldRequiredException(String fieldName, String message) {
    super(message);
    this.fieldName = fieldName;
  }

  public FieldRequiredException(String fieldName) {
    this(fieldName, fieldName + " is required");
  }

  public String getFieldName() {
    return fieldName;
  }
}

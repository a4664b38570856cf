package jetbrains.charisma.workflow.exceptions;

import jetbrains.mps.webr.runtime.templateComponent.LogicException;

/**
 * A failure a workflow rule reports on purpose; its message is shown to the user as it is.
 */
public class WorkflowException extends LogicException {
  public WorkflowException(String message) {
    super(message);
  }
}

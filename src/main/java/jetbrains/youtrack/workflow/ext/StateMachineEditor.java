package jetbrains.youtrack.workflow.ext;

import jetbrains.charisma.plugins.CustomFieldEditor;
import jetbrains.exodus.database.Entity;
import jetbrains.youtrack.workflow.persistent.WorkflowRuleImpl;

/**
 * Edits a field that a state machine attached to its project drives: the issue page offers the
 * events of the field's current state instead of the field's own values.
 */
public class StateMachineEditor extends CustomFieldEditor {
  public StateMachineEditor() {
    setEditorTemplateName("StateMachineEventSelector");
    setEditorMobileTemplateName("StateMachineEventSelectorMobile");
  }

  public boolean isCompatible(Entity project, Entity prototype) {
    return WorkflowRuleImpl.getStateMachine(project, prototype) != null;
  }
}

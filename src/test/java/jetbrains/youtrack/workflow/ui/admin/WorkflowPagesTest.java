package jetbrains.youtrack.workflow.ui.admin;

import jetbrains.charisma.main.Pages;
import org.junit.Test;

/** Area 6: workflows. */
public class WorkflowPagesTest {
  @Test
  public void workflows() throws Exception {
    Pages.assertPage("/Workflows", 200, "<title>Workflow | Issue Tracker</title>");
  }

  @Test
  public void editUnknownWorkflow() throws Exception {
    Pages.assertPage("/EditWorkflowInternal/x", 404, "Can't find workflow x");
  }

  @Test
  public void downloadUnknownWorkflow() throws Exception {
    Pages.assertPage("/WorkflowDistributive/x.zip", 404, "Workflow is not found [x]");
  }
}

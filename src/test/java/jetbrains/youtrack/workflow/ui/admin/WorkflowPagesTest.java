package jetbrains.youtrack.workflow.ui.admin;

import jetbrains.charisma.main.Pages;
import org.junit.Assert;
import org.junit.Test;

/** Area 6: workflows. */
public class WorkflowPagesTest {
  @Test
  public void workflows() throws Exception {
    Pages.assertPage("/Workflows", 200, "<title>Workflow | Issue Tracker</title>");
  }

  @Test
  public void editUnknownWorkflow() throws Exception {
    Pages.assertPage("/EditWorkflowInternal/x", 404, "This page was not found!");
  }

  @Test
  public void downloadUnknownWorkflow() throws Exception {
    Pages.assertPage("/WorkflowDistributive/x.zip", 404, "This page was not found!");
  }

  @Test
  public void restoreEditAndDownloadBundledWorkflow() throws Exception {
    Pages.postEvent("/Workflows", "SmartAdmin.W:methodCall_restoreWorkflows", "");
    Pages.assertPage("/Workflows", 200, "href=\"/WorkflowDistributive/States.zip\"");
    Pages.assertPage("/EditWorkflowInternal/States", 200, "<title>Workflow | Issue Tracker</title>");
    Assert.assertTrue(Pages.assertPage("/WorkflowDistributive/States.zip", 200, "States.js").startsWith("PK"));
  }
}

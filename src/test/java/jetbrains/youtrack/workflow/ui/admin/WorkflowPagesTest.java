/*
 * Walks the workflow admin pages. The list renders; editing or downloading an unknown name answers
 * 404. The bundled States workflow is restored by event, shown in the list, opened in its edit
 * panel and downloaded as a zip. It is then attached to DEMO through the project's dialog, and the
 * dialogs for attaching projects and selecting rules are opened and checked for closed markup.
 * Later steps read what earlier events stored, so they must run in this order.
 */
package jetbrains.youtrack.workflow.ui.admin;

import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.smartadmin.AdminPagesTest;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** Workflows. */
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
    // The first restore makes sure the bundled States workflow exists, and the second is the one
    // whose answer is checked.
    Pages.postEvent("/Workflows", "SmartAdmin.W:methodCall_restoreWorkflows", "");
    // restoring again replaces States, and the answer redraws the list
    Assert.assertTrue(Pages.postEvent("/Workflows", "SmartAdmin.W:methodCall_restoreWorkflows", "").contains("document.getElementById(\"id_SmartAdmin_W_wfc_wfContainer\")"));
    Pages.assertPage("/Workflows", 200, "href=\"/WorkflowDistributive/States.zip\"");
    // the edit panel closes its markup
    AdminPagesTest.assertDivsClosed(Pages.assertPage("/EditWorkflowInternal/States", 200, "<title>Workflow | Issue Tracker</title>"));
    // A zip archive begins with the bytes "PK", so the download must be a zip that lists
    // States.js.
    Assert.assertTrue(Pages.assertPage("/WorkflowDistributive/States.zip", 200, "States.js").startsWith("PK"));
    // The stored workflow's id is needed both as the dialog's selection value and as an event
    // parameter.
    String workflow = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.query(null, "Workflow", new PropertyEqual("name", "States"))).toIdString());
    String dialog = "SmartAdmin.E.tab_Workflow.selectWorkflows";
    // Opens the attach dialog on the project's Workflow tab, then saves it with States selected.
    AdminPagesTest.events("/EditProject/DEMO", "SmartAdmin.E.tab_Workflow.attachWorkflow1:click", "", dialog + ":methodCall_save", dialog + ".selectWorkflowMulti=" + workflow);
    // After the save, the project page lists States together with the project's name.
    Pages.assertPage("/EditProject/DEMO", 200, "p1=\"States\" p2=\"Demo project\"");
    // the Select Projects and the project's Select Rules dialogs close their markup
    AdminPagesTest.assertDivsClosed(AdminPagesTest.events("/Workflows", "SmartAdmin.W.wfc.attach:click", "p0=" + workflow));
    // The rules link's component name embeds the workflow id with '-' replaced by '_'.
    AdminPagesTest.assertDivsClosed(AdminPagesTest.events("/EditProject/DEMO", "SmartAdmin.E.tab_Workflow.rules_" + workflow.replace('-', '_') + ".rules:click", ""));
  }
}

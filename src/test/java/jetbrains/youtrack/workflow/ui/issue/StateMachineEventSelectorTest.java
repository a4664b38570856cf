/*
 * Restores the bundled workflows and attaches States to DEMO through the project's dialog, then
 * checks the DEMO-2 page. Fields without a state machine keep their value selector, while the
 * driven field offers events. Firing the first event sets State to that event's target, and the
 * mobile properties panel shows an event selector too. The finally block detaches States again.
 */
package jetbrains.youtrack.workflow.ui.issue;

import java.net.URLEncoder;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.smartadmin.AdminPagesTest;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;
import org.junit.Assert;
import org.junit.Test;

/** A field that an attached state machine drives is edited by firing the machine's events. */
public class StateMachineEventSelectorTest {
  @Test
  public void stateOffersEventsOfItsStateAndAnEventChangesIt() throws Exception {
    Pages.postEvent("/Workflows", "SmartAdmin.W:methodCall_restoreWorkflows", "");
    String workflow = InProgram.inSession(() -> states().toIdString());
    String dialog = "SmartAdmin.E.tab_Workflow.selectWorkflows";
    AdminPagesTest.events("/EditProject/DEMO", "SmartAdmin.E.tab_Workflow.attachWorkflow1:click", "", dialog + ":methodCall_save", dialog + ".selectWorkflowMulti=" + workflow);
    try {
      String page = Pages.assertPage("/Issue/DEMO-2", 200, "Workflow-driven field");
      // the fields that no state machine drives keep their own editors
      Assert.assertTrue(page.contains("cn=\"SmartUI.I.is.vp.cfi.valueSelector\""));
      // The selector's tp attribute is the component prefix used to build both the event name and
      // the posted parameter.
      String tp = page.replaceFirst("(?s).*cn=\"SmartUI.I.is.vp.cfi.eventSelect\" tp=\"([^\"]+)\".*", "$1");
      // the first event offered, as "event (target)"
      String[] first = page.replaceFirst("(?s).*?var a = \\[\\{text: &quot;([^&]+) \\(([^&]+)\\)&quot;.*", "$1\n$2").split("\n");
      // Posts a change of the selector whose value is the URL-encoded event name.
      Pages.postEvent("/Issue/DEMO-2", tp + ".eventSelect:change", tp + ".eventSelect=" + URLEncoder.encode(first[0], "UTF-8"));
      // The event's target must now be the stored value of State.
      Assert.assertTrue(Pages.root().get("/rest/issue/DEMO-2").contains("<field name=\"State\"><value>" + first[1] + "</value>"));
      String mobile = Pages.postEvent("/IssueMobile/DEMO-2", "MobileUI.I.m.c.mpl.showProperties:click", "");
      // The mobile answer carries the markup inside a script string, so its quotes appear escaped
      // as \".
      Assert.assertTrue(mobile, mobile.contains("cn=\\\"MobileUI.I.mp.p.cf.eventSelect\\\""));
    } finally {
      // Detaches even when an assertion fails, so DEMO is not left with States attached.
      InProgram.inSession(() -> {
        ((WorkflowImpl) DnqUtils.getPersistentClassInstance(states(), "Workflow")).detach(ProjectImpl.findProject(PreparedDatabase.PROJECT), states());
        return null;
      });
    }
  }

  /**
   * Looks up the first Workflow whose name is States; both the attach step and the detach step in
   * finally rely on it.
   */
  private static Entity states() {
    return QueryOperations.getFirst(QueryOperations.query(null, "Workflow", new PropertyEqual("name", "States")));
  }
}

package jetbrains.charisma.customfields.ui;

import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.smartadmin.AdminPagesTest;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** Area 5: custom fields and link types. */
public class CustomFieldPagesTest {
  @Test
  public void customFieldOverview() throws Exception {
    Pages.assertPage("/CustomFieldsConfiguration", 200, "<title>Custom Fields Configuration");
  }

  @Test
  public void newPrototypeWizard() throws Exception {
    Pages.assertPage("/CustomFieldPrototypeMaster", 200, "<title>Create custom field</title>");
  }

  @Test
  public void newPrototypeWithEmptyNameIsRefused() throws Exception {
    String answer = Pages.postEvent("/CustomFieldPrototypeMaster", "SmartAdmin.C.mb.forward:click", "SmartAdmin.C.ps.step1.nameSelector=+");
    Assert.assertTrue(answer, answer.contains("Field name can not be empty"));
  }

  @Test
  public void linkTypes() throws Exception {
    Pages.assertPage("/IssueLinkTypes", 200, "<title>Issue Link Types | Issue Tracker</title>");
  }

  @Test
  public void attachFieldWizardWithoutProjectOrFieldGoesToProjects() throws Exception {
    Pages.assertRedirect("/ProjectCustomFieldMaster", "/Projects");
  }

  @Test
  public void buildsBundleContent() throws Exception {
    String bundle = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("BuildsBundle")).toIdString());
    Pages.assertPage("/BuildsBundleContent?bundle=" + bundle, 200, "cn=\"B.builds\"");
    Pages.assertPage("/BuildsBundleContent", 404, "This page was not found!");
  }

  @Test
  public void addBuildToBundle() throws Exception {
    String bundle = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("BuildsBundle")).toIdString());
    String tab = "SmartAdmin.C.cfte_Builds.BundlesTab", dialog = tab + ".bundleContent.bundlePanel.editBuild.";
    AdminPagesTest.events("/CustomFieldsConfiguration", "SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Builds", tab + ":methodCall_showBundle", "__param__bundle=" + bundle,
        tab + ".bundleContent.bundlePanel.createNewBuild:click", "", dialog + "saveBuild:click", dialog + "buildName=1.0.5&" + dialog + "buildAssembleDate=");
    Pages.assertPage("/rest/admin/customfield/buildBundle/Builds", 200, ">1.0.5</build>");
  }

  @Test
  public void createLinkType() throws Exception {
    String dialog = "SmartAdmin.I.EditIssueLinkTypeDialog.";
    String answer = AdminPagesTest.events("/IssueLinkTypes", "SmartAdmin.I.createNewIssueLinkType:click", "", dialog + "save:click", dialog + "name=&" + dialog + "outwardName=&" + dialog + "directed=on");
    Assert.assertTrue(answer, answer.contains("Name is required") && answer.contains("Outward Name is required"));
    answer = AdminPagesTest.events("/IssueLinkTypes", "SmartAdmin.I.createNewIssueLinkType:click", "", dialog + "save:click", dialog + "name=Precedes&" + dialog + "outwardName=precedes&" + dialog + "inwardName=is+preceded+by&" + dialog + "directed=on");
    Assert.assertTrue(answer, answer.contains("New issue link type created.") && answer.contains("is preceded by"));
  }

  @Test
  public void projectFieldsTab() throws Exception {
    String answer = Pages.postEvent("/EditProject/DEMO", "SmartAdmin.E.tab_Fields:methodCall_showList", "");
    Assert.assertTrue(answer, answer.contains("Attach Field") && answer.contains("Detach"));
  }
}

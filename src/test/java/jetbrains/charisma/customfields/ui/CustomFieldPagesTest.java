/*
 * Drives the admin pages for custom fields, bundles and issue link types the way a browser does.
 * Pages.assertPage and assertRedirect fetch pages. Pages.postEvent and AdminPagesTest.events post
 * page events and return the answer text, where events takes the page URL followed by alternating
 * event names and form data strings. Entity ids are looked up in InProgram.inSession before they
 * go into URLs or event data, and results are read back through the REST admin URLs. Some tests
 * put the data they changed back inside their session; others leave what they created in place.
 */
package jetbrains.charisma.customfields.ui;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.Pages;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.charisma.smartadmin.AdminPagesTest;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.charisma.customfields.complex.common.BundleProjectCustomFieldImpl;
import jetbrains.charisma.customfields.complex.common.FieldBundleImpl;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinksEqualDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import org.junit.Assert;
import org.junit.Test;

/** Custom fields and link types. */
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
    // The name field is sent as "+", which form decoding turns into a single space, so the wizard
    // receives a blank name.
    String answer = Pages.postEvent("/CustomFieldPrototypeMaster", "SmartAdmin.C.mb.forward:click", "SmartAdmin.C.ps.step1.nameSelector=+");
    Assert.assertTrue(answer, answer.contains("Field name can not be empty"));
  }

  @Test
  public void linkTypes() throws Exception {
    Pages.assertPage("/IssueLinkTypes", 200, "<title>Issue Link Types | Issue Tracker</title>");
  }

  @Test
  public void attachFieldWizardWithoutProjectOrFieldGoesToProjects() throws Exception {
    // Without prototype or project parameters, the attach wizard must redirect to the projects
    // list.
    Pages.assertRedirect("/ProjectCustomFieldMaster", "/Projects");
  }

  @Test
  public void buildsBundleContent() throws Exception {
    // Takes the id of the first BuildsBundle found; the page shows that bundle's builds, and
    // without the bundle parameter it answers 404.
    String bundle = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("BuildsBundle")).toIdString());
    Pages.assertPage("/BuildsBundleContent?bundle=" + bundle, 200, "cn=\"B.builds\"");
    Pages.assertPage("/BuildsBundleContent", 404, "This page was not found!");
  }

  @Test
  public void addBuildToBundle() throws Exception {
    String bundle = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("BuildsBundle")).toIdString());
    // Component paths of the Builds tab and of its build editing dialog; every form field name is
    // such a path followed by the field's own name.
    String tab = "SmartAdmin.C.cfte_Builds.BundlesTab", dialog = tab + ".bundleContent.bundlePanel.editBuild.";
    // Activates the Builds tab, shows the bundle, opens the new-build dialog and saves build 1.0.5
    // with an empty assemble date.
    AdminPagesTest.events("/CustomFieldsConfiguration", "SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Builds", tab + ":methodCall_showBundle", "__param__bundle=" + bundle,
        tab + ".bundleContent.bundlePanel.createNewBuild:click", "", dialog + "saveBuild:click", dialog + "buildName=1.0.5&" + dialog + "buildAssembleDate=");
    // The bundle's REST view must now list the new build.
    Pages.assertPage("/rest/admin/customfield/buildBundle/Builds", 200, ">1.0.5</build>");
  }

  @Test
  public void createLinkType() throws Exception {
    String dialog = "SmartAdmin.I.EditIssueLinkTypeDialog.";
    // The first save sends an empty name and an empty outward name, and both must be reported as
    // required in the same answer.
    String answer = AdminPagesTest.events("/IssueLinkTypes", "SmartAdmin.I.createNewIssueLinkType:click", "", dialog + "save:click", dialog + "name=&" + dialog + "outwardName=&" + dialog + "directed=on");
    Assert.assertTrue(answer, answer.contains("Name is required") && answer.contains("Outward Name is required"));
    // The inward name is sent as is+preceded+by, and form decoding turns each '+' into a space, so
    // the answer must show "is preceded by".
    answer = AdminPagesTest.events("/IssueLinkTypes", "SmartAdmin.I.createNewIssueLinkType:click", "", dialog + "save:click", dialog + "name=Precedes&" + dialog + "outwardName=precedes&" + dialog + "inwardName=is+preceded+by&" + dialog + "directed=on");
    Assert.assertTrue(answer, answer.contains("New issue link type created.") && answer.contains("is preceded by"));
  }

  @Test
  public void projectFieldsTab() throws Exception {
    String answer = Pages.postEvent("/EditProject/DEMO", "SmartAdmin.E.tab_Fields:methodCall_showList", "");
    Assert.assertTrue(answer, answer.contains("Attach Field") && answer.contains("Detach"));
    // The answer carries markup inside a JavaScript string, so its quotes arrive as \". The regex
    // takes the p0 value after the first bundlesList.edit, up to the next backslash, and uses it
    // as the cf parameter for editing. When nothing matches, replaceFirst returns the whole answer
    // unchanged.
    String priority = answer.replaceFirst("(?s).*?bundlesList\\.edit\\\\\" p0=\\\\\"([^\\\\]+).*", "$1");
    String list = "SmartAdmin.E.tab_Fields.bundlesList", creator = list + ".apcfd.cpcfd.cc_enum_1_.cbes.";
    // Opens that field's edit dialog and submits canBeEmpty=true with the empty text "Not
    // prioritized", which the Priority REST view must then show as emptyText.
    AdminPagesTest.events("/EditProject/DEMO", "SmartAdmin.E.tab_Fields:methodCall_showList", "", list + ":methodCall_doEdit", "__param__cf=" + priority,
        list + ".apcfd.submit:click", creator + "canBeEmpty=true&" + creator + "nte.nullValueText=Not+prioritized");
    Pages.assertPage("/rest/admin/project/DEMO/customfield/Priority", 200, "emptyText=\"Not prioritized\"");
  }

  @Test
  public void enumerationValuesAndBundles() throws Exception {
    // The bundle's id and its name are read in separate sessions; the name is needed later for the
    // REST URL of the bundle.
    jetbrains.exodus.database.Entity first = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("EnumFieldsBundle")));
    String bundle = first.toIdString(), name = InProgram.inSession(() -> (String) first.getProperty("name"));
    String tab = "SmartAdmin.C.cfte_Enumerations.BundlesTab", panel = tab + ".bundleContent.bundlePanel.", value = panel + "editDialog.", list = tab + ".bundlesList.";
    // Event name and data pairs that activate the Enumerations tab, show the bundle and open the
    // add-value dialog; later calls extend them with concat.
    String[] open = {"SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Enumerations", tab + ":methodCall_showBundle", "__param__bundle=" + bundle, panel + "addValue2:click", ""};
    String dialog = AdminPagesTest.events("/CustomFieldsConfiguration", open); // its Ok/Cancel must stay inside the dialog
    Assert.assertEquals(dialog, dialog.split("u003Cdiv").length, dialog.split("u003C/div").length);
    Assert.assertTrue(dialog, dialog.contains("class=\\\"jt-input\\\"\\u003E\\u003C/textarea")); // the description box starts empty
    // Saving the value dialog with an empty valueName must be refused.
    Assert.assertTrue(AdminPagesTest.events("/CustomFieldsConfiguration", concat(open, value + "saveValue:click", value + "valueName=")).contains("Name is required"));
    // Saves a value named Blocker, which must then appear in the bundle's REST view under its
    // name.
    AdminPagesTest.events("/CustomFieldsConfiguration", concat(open, value + "saveValue:click", value + "valueName=Blocker"));
    Pages.assertPage("/rest/admin/customfield/bundle/" + name, 200, ">Blocker</value>");
    // Shows the bundle list, opens the create-bundle dialog and saves it with an empty name, which
    // must be refused as well.
    String answer = AdminPagesTest.events("/CustomFieldsConfiguration", "SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Enumerations", tab + ":methodCall_showList", "", list + "createBundleLink2:click", "", list + "editDialog.save:click", list + "editDialog.name=");
    Assert.assertTrue(answer, answer.contains("Name is required"));
  }

  @Test
  public void copyAndReorderValues() throws Exception {
    // Each entry is bundle:value:value, split into v[0], v[1] and v[2]. For example,
    // Colors:Red:Blue is PUT as <enumeration
    // name="Colors"><value>Red</value><value>Blue</value></enumeration>.
    for (String bundle : new String[]{"Colors:Red:Blue", "Levels:Minor:Critical"}) {
      String[] v = bundle.split(":");
      Pages.root().request("PUT", "/rest/admin/customfield/bundle", "application/xml", "<enumeration name=\"" + v[0] + "\"><value>" + v[1] + "</value><value>" + v[2] + "</value></enumeration>");
    }
    // v is the opening tag expected before every value but the first, with the description "<no
    // description>" escaped as XML.
    String tab = "SmartAdmin.C.cfte_Enumerations.BundlesTab", panel = tab + ".bundleContent.bundlePanel.", v = "<value description=\"&lt;no description&gt;\">";
    String[] open = {"SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Enumerations", tab + ":methodCall_showBundle", "__param__bundle=" + enumId("Levels", null)};
    // Copies Colors' values into Levels; the assertion expects them to be appended after Levels'
    // own Minor and Critical.
    AdminPagesTest.events("/CustomFieldsConfiguration", concat(open, panel + "copyValuesFromBundle2:click", "", panel + "copyFrom.save:click", panel + "copyFrom.fromBundle=" + enumId("Colors", null)));
    Pages.assertPage("/rest/admin/customfield/bundle/Levels", 200, "Minor</value>" + v + "Critical</value>" + v + "Red</value>" + v + "Blue</value>");
    // a dragged list sends its ids in their new order in its hidden input with "neworder"
    String ids = enumId("Levels", "Blue") + "," + enumId("Levels", "Red") + "," + enumId("Levels", "Minor") + "," + enumId("Levels", "Critical");
    // Sends the ids as Blue, Red, Minor, Critical, and the REST view must then list the values in
    // that same order.
    AdminPagesTest.events("/CustomFieldsConfiguration", concat(open, panel + "valuesOrder:neworder", panel + "valuesOrder=" + ids));
    Pages.assertPage("/rest/admin/customfield/bundle/Levels", 200, "Blue</value>" + v + "Red</value>" + v + "Minor</value>" + v + "Critical</value>");
  }

  /** The id of the enumeration bundle, or of its value of that name. */
  private static String enumId(String bundle, String value) throws Exception {
    // Finds the bundle by name; when a value name is given, it searches that bundle's children for
    // an EnumField of that name, and the id of whichever entity was chosen is returned.
    return InProgram.inSession(() -> {
      Entity b = QueryOperations.getFirst(QueryOperations.query(null, "EnumFieldsBundle", new PropertyEqual("name", bundle)));
      return (value == null ? b : QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(b, "children"), "EnumField", new PropertyEqual("name", value)))).toIdString();
    });
  }

  /**
   * Returns a new array holding a's elements followed by b's, so a shared array such as open can
   * be extended per call without being changed.
   */
  private static String[] concat(String[] a, String... b) {
    // copyOf pads the new tail with nulls, which arraycopy then fills with b.
    String[] r = java.util.Arrays.copyOf(a, a.length + b.length);
    System.arraycopy(b, 0, r, a.length, b.length);
    return r;
  }

  @Test
  public void createFieldAndAttachItToProject() throws Exception {
    String step1 = "SmartAdmin.C.ps.step1.";
    // Creates a string-typed prototype named Severity through the wizard's forward and finish
    // steps.
    AdminPagesTest.events("/CustomFieldPrototypeMaster", "SmartAdmin.C.mb.forward:click", step1 + "nameSelector=Severity&" + step1 + "typeSelector=string", "SmartAdmin.C.mb.finish:click", "");
    String field = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", "Severity"))).toIdString());
    String project = InProgram.inSession(() -> ProjectImpl.findProject("DEMO").toIdString());
    // Finishing the attach wizard with the prototype in the URL and DEMO chosen must send the
    // browser to the project's Fields tab.
    String answer = Pages.postEvent("/ProjectCustomFieldMaster?prototype=" + field, "SmartAdmin.P.mb.finish:click", "SmartAdmin.P.sp.step1Project.projectSelector=" + project);
    Assert.assertTrue(answer, answer.contains("/EditProject/DEMO#project-tab=Fields"));
    Pages.assertPage("/rest/admin/project/DEMO/customfield/Severity", 200, "name=\"Severity\"");
  }

  @Test
  public void finishAfterTheProjectWasRemovedGoesOnlyToProjects() throws Exception {
    // Creates the project GONE and reads the Due Date prototype's id in one session; ids[0] is the
    // project and ids[1] is the prototype.
    String[] ids = InProgram.inSession(() -> {
      Entity p = DnqUtils.getCurrentTransientSession().newEntity("Project");
      PrimitiveAssociationSemantics.set(p, "name", "Gone", String.class);
      PrimitiveAssociationSemantics.set(p, "shortName", "GONE", String.class);
      return new String[]{p.toIdString(), QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", "Due Date"))).toIdString()};
    });
    RunningProgram.Client c = Pages.root();
    // Opens the wizard for both and takes the window id from the page's window.windowId script. If
    // that script is missing, replaceFirst leaves the whole page text in place of the id.
    String window = c.get("/ProjectCustomFieldMaster?prototype=" + ids[1] + "&project=" + ids[0]).replaceFirst("(?s).*window.windowId = \"([^\"]+)\".*", "$1");
    // Removes the project while the wizard page is still open.
    InProgram.inSession(() -> { EntityOperations.remove(ProjectImpl.findProject("GONE")); return null; });
    // Posts the finish click straight to /_events, with ':' encoded as %3A and the window id taken
    // above, so the event reaches that page's state.
    String answer = c.request("POST", "/_events", "application/x-www-form-urlencoded", "event_=SmartAdmin.P.mb.finish%3Aclick&window_id=" + window);
    // The answer must lead to /Projects and to no edit page of the removed project.
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/Projects\"") && !answer.contains("/EditProject"));
  }

  @Test
  public void enumFieldWithBlankEmptyTextAttaches() throws Exception {
    String c = "SmartAdmin.C.ps.", s3 = c + "step3.SelectDefaultBundleStep.", s2 = "SmartAdmin.P.sp.step2_enum_1_.SelectBundleStep.";
    // enum%5B1%5D is the form-encoded enum[1]. Step 3 chooses to create a new default bundle, and
    // finishing posts an empty nullValueText.
    AdminPagesTest.events("/CustomFieldPrototypeMaster", "SmartAdmin.C.mb.forward:click", c + "step1.nameSelector=Effort&" + c + "step1.typeSelector=enum%5B1%5D", "SmartAdmin.C.mb.forward:click", "",
        "SmartAdmin.C.mb.forward:click", s3 + "createNew=true&" + s3 + "cloneExisting=false&" + s3 + "useExisting=false&" + s3 + "noDefaultBundle=false", "SmartAdmin.C.mb.finish:click", c + "step4.cbeds.dnte.nullValueText=");
    String field = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.query(null, "CustomFieldPrototype", new PropertyEqual("name", "Effort"))).toIdString());
    String project = InProgram.inSession(() -> ProjectImpl.findProject("DEMO").toIdString());
    // Attaches the new Effort prototype to DEMO with a new bundle named Efforts.
    String answer = AdminPagesTest.events("/ProjectCustomFieldMaster?prototype=" + field + "&project=" + project, "SmartAdmin.P.mb.forward:click", "", "SmartAdmin.P.mb.finish:click", s2 + "useNew=true&" + s2 + "useExisting=false&" + s2 + "nbns.newBundleName=Efforts");
    Assert.assertTrue(answer, answer.contains("/EditProject/DEMO#project-tab=Fields"));
    // Although a blank empty text was posted, the attached field must show emptyText "No effort".
    Pages.assertPage("/rest/admin/project/DEMO/customfield/Effort", 200, "emptyText=\"No effort\"");
  }

  @Test
  public void versionDialogStartsWithEmptyDescription() throws Exception {
    String bundle = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("ProjectVersionsBundle")).toIdString());
    String tab = "SmartAdmin.C.cfte_Versions.BundlesTab";
    String dialog = AdminPagesTest.events("/CustomFieldsConfiguration", "SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Versions", tab + ":methodCall_showBundle", "__param__bundle=" + bundle, tab + ".bundleContent.bundlePanel.addValue:click", "");
    Assert.assertTrue(dialog, dialog.contains("class=\\\"jt-input\\\"\\u003E\\u003C/textarea")); // not "<no description>", which Ok would save
  }

  @Test
  public void releasedVersionAdded() throws Exception {
    jetbrains.exodus.database.Entity first = InProgram.inSession(() -> QueryOperations.getFirst(QueryOperations.queryGetAll("ProjectVersionsBundle")));
    String name = InProgram.inSession(() -> (String) first.getProperty("name"));
    String tab = "SmartAdmin.C.cfte_Versions.BundlesTab", panel = tab + ".bundleContent.bundlePanel.", dialog = panel + "EditProjectVersionDialog.";
    AdminPagesTest.events("/CustomFieldsConfiguration", "SmartAdmin.C.customFieldsConfiguration:tabactivate", "tabId=Versions", tab + ":methodCall_showBundle", "__param__bundle=" + first.toIdString(),
        panel + "addValue:click", "", dialog + "saveVersion:click", dialog + "versionName=2.0&" + dialog + "versionReleased=true&" + dialog + "versionArchived=false");
    // Spaces in the bundle name go into the REST path as %20.
    Pages.assertPage("/rest/admin/customfield/versionBundle/" + name.replace(" ", "%20"), 200, "released=\"true\" description=\"&lt;no description&gt;\">2.0</version>");
    Pages.assertPage("/_classpath/images/greenflag.png", 200, "PNG"); // the released version's flag
  }

  @Test
  public void fieldMovedToAnotherBundleKeepsDefaultsOfSharedNames() throws Exception {
    String[] defaults = InProgram.inSession(() -> {
      // The DEMO project's field whose prototype is named Priority.
      Entity field = QueryOperations.getFirst(QueryOperations.query(AssociationSemantics.getToMany(ProjectImpl.findProject("DEMO"), "fields"), "ProjectCustomField", new LinksEqualDecorator("prototype", new PropertyEqual("name", "Priority"), "CustomFieldPrototype")));
      BundleProjectCustomFieldImpl impl = (BundleProjectCustomFieldImpl) DnqUtils.getPersistentClassInstance(field, "BundleProjectCustomField");
      Entity old = AssociationSemantics.getToOne(field, "bundle");
      // Keeps the field's current defaults so that they can be compared and restored.
      java.util.List<Entity> kept = Sequence.fromIterable(impl.getDefaultValues(field)).select(v -> (Entity) v).toListSequence();
      // a copy of the bundle holds the same names, so the field's defaults carry over
      impl.moveToBundle(((FieldBundleImpl) DnqUtils.getPersistentClassInstance(old, "FieldBundle")).createCopy("Priorities copy", old), field);
      // Names of the defaults after moving the field to a copy of its bundle, as a list string
      // such as [Major].
      String moved = Sequence.fromIterable(impl.getDefaultValues(field)).select(v -> ((Entity) v).getProperty("name")).toListSequence().toString();
      // Moves the field back to its old bundle and puts the kept defaults back, so later tests see
      // DEMO's Priority unchanged.
      impl.moveToBundle(old, field);
      impl.setDefaultValues(kept, field);
      return new String[]{Sequence.fromIterable(kept).select(v -> v.getProperty("name")).toListSequence().toString(), moved};
    });
    // A non-empty list is required, otherwise the equality below would hold without anything
    // carrying over.
    Assert.assertNotEquals("[]", defaults[0]);
    Assert.assertEquals(defaults[0], defaults[1]);
  }

  @Test
  public void userFieldWithCreateNewBundleDropsDefaultsChosenBefore() throws Exception {
    // PUT to DEMO's Assignee field URL with no content type or body; the session below then reads
    // that field's bundle.
    Pages.root().request("PUT", "/rest/admin/project/DEMO/customfield/Assignee", null, null);
    String[] ids = InProgram.inSession(() -> {
      Entity demo = ProjectImpl.findProject("DEMO");
      Entity bundle = AssociationSemantics.getToOne(((ProjectImpl) DnqUtils.getPersistentClassInstance(demo, "Project")).getProjectCustomField("Assignee", demo), "bundle");
      // Adds the root user to the bundle's individuals, so root can be chosen as a default user.
      DirectedAssociationSemantics.createToMany(bundle, "individuals", InProgram.users().getRoot());
      return new String[]{bundle.toIdString(), InProgram.users().getRoot().toIdString()};
    });
    String c = "SmartAdmin.C.ps.", s3 = c + "step3.", s4 = c + "step4.";
    // root is picked as default user of an existing bundle, then the step goes back and "create new" is chosen
    String answer = AdminPagesTest.events("/CustomFieldPrototypeMaster", "SmartAdmin.C.mb.forward:click", c + "step1.nameSelector=Reviewer&" + c + "step1.typeSelector=user%5B1%5D", "SmartAdmin.C.mb.forward:click", "",
        "SmartAdmin.C.mb.forward:click", s3 + "useExisting=true&" + s3 + "createNew=false&" + s3 + "cloneExisting=false&" + s3 + "noDefaultBundle=false&" + s3 + "ebs.existingBundle=" + ids[0],
        "SmartAdmin.C.mb.back:click", s4 + "dfvs.defaultValueSelector=" + ids[1] + "&" + s4 + "cbeds.dnte.nullValueText=Nobody",
        "SmartAdmin.C.mb.finish:click", s3 + "useExisting=false&" + s3 + "createNew=true&" + s3 + "cloneExisting=false&" + s3 + "noDefaultBundle=false");
    // Finishing must send the browser to the custom fields configuration page.
    Assert.assertTrue(answer, answer.contains("window.location.href = \"/CustomFieldsConfiguration\""));
  }
}

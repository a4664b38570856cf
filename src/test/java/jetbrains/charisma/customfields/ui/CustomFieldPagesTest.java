package jetbrains.charisma.customfields.ui;

import jetbrains.charisma.main.Pages;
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
}

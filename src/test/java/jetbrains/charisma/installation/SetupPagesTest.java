package jetbrains.charisma.installation;

import jetbrains.charisma.main.Pages;
import org.junit.Test;

/** With no free licence to offer, the setup wizard stops where the licence panel says. */
public class SetupPagesTest {
  @Test
  public void setupWizardStopsWithoutFreeLicence() throws Exception {
    Pages.assertPage("/SetUp", 500, "Free pack license is invalid");
  }
}

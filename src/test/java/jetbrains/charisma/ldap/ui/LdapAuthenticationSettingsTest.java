package jetbrains.charisma.ldap.ui;

import jetbrains.charisma.main.Pages;
import org.junit.Test;

/** The LDAP settings page stays closed even to root: the licence holds no LDAP_INTEGRATION flag. */
public class LdapAuthenticationSettingsTest {
  @Test
  public void pageIsRefusedWithoutTheLicenceFlag() throws Exception {
    Pages.assertPage("/LdapAuthenticationSettings", 403, "You have no access rights to view this page!");
  }
}

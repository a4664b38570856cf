/*
 * Runs LDAP log-in against an in-memory directory that starts once per class. The directory
 * listens on a free port and holds a base entry and the user jdoe. Its url, which includes the
 * base DN, is shared by every test. The first test binds with a DN pattern in which $login$ takes
 * the login, looks the user up by filter and expects a wrong password to throw
 * AuthenticationException. The next test expects an empty password, inside a program session, to
 * be refused with a validation message. The last test enables the global LDAP settings, sees them
 * stay disabled and expects a REST log-in with the directory's correct credentials to answer 403.
 */
package jetbrains.charisma.ldap.main;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.unboundid.ldap.listener.InMemoryDirectoryServer;
import com.unboundid.ldap.listener.InMemoryDirectoryServerConfig;
import com.unboundid.ldap.listener.InMemoryListenerConfig;
import javax.naming.AuthenticationException;
import javax.naming.directory.DirContext;
import jetbrains.charisma.ldap.persistence.LdapServerSettingsImpl;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.RunningProgram;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import org.junit.AfterClass;
import org.junit.Assert;
import org.junit.BeforeClass;
import org.junit.Test;

/** LDAP log-in against UnboundID's in-memory directory on localhost. */
public class LdapAuthenticationModuleTest {
  /**
   * Set in startDirectory and shut down in stopDirectory; url is only valid once the listener has
   * started.
   */
  private static InMemoryDirectoryServer directory;
  private static String url;

  @BeforeClass
  public static void startDirectory() throws Exception {
    InMemoryDirectoryServerConfig config = new InMemoryDirectoryServerConfig("dc=example,dc=com");
    // Port 0 lets the listener pick any free port; the chosen port is read after startListening.
    config.setListenerConfigs(InMemoryListenerConfig.createLDAPConfig("ldap", 0));
    directory = new InMemoryDirectoryServer(config);
    // The base entry is added first, because the user entry below it needs its parent to exist.
    directory.add("dn: dc=example,dc=com", "objectClass: top", "objectClass: domain", "dc: example");
    directory.add("dn: uid=jdoe,dc=example,dc=com", "objectClass: inetOrgPerson", "uid: jdoe", "cn: John Doe", "sn: Doe",
      "mail: jdoe@example.com", "userPassword: ldap-pw");
    directory.startListening();
    url = "ldap://localhost:" + directory.getListenPort() + "/dc=example,dc=com";
  }

  @AfterClass
  public static void stopDirectory() {
    // true closes open client connections as well.
    directory.shutDown(true);
  }

  @Test
  public void bindsAndFindsTheUserButRefusesAWrongPassword() throws Exception {
    // The pattern becomes uid=jdoe,dc=example,dc=com, the DN of the added entry, so the bind
    // succeeds with its userPassword.
    DirContext context = LdapAuthenticationModule.ldapLogin(url, "uid=$login$,dc=example,dc=com", "jdoe", "ldap-pw");
    try {
      UserInfo info = LdapAuthenticationModule.getUserInfo(context, "(uid=$login$)", "jdoe");
      Assert.assertEquals("jdoe@example.com", info.emails().iterator().next());
    } finally {
      // The bound context is closed even if the lookup assertion fails.
      context.close();
    }
    try {
      LdapAuthenticationModule.ldapLogin(url, "uid=$login$,dc=example,dc=com", "jdoe", "wrong");
      // Assert.fail throws AssertionError, which the catch below doesn't take, so only an
      // AuthenticationException passes.
      Assert.fail("wrong password accepted");
    } catch (AuthenticationException expected) {
    }
  }

  @Test
  public void emptyPasswordIsRefusedWithTheCodesMessage() throws Exception {
    try {
      // The check runs in a session; inSession aborts it and rethrows the
      // ConstraintsValidationException.
      InProgram.inSession(new InProgram.Work<Object>() {
        public Object run() throws Exception {
          return LdapAuthenticationModule.ldapLogin(url, "uid=$login$,dc=example,dc=com", "jdoe", "");
        }
      });
      Assert.fail("empty password accepted");
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("Password is required!"));
    }
  }

  @Test
  public void licenceWithoutLdapFlagRefusesDirectoryLogin() throws Exception {
    boolean available = InProgram.inSession(new InProgram.Work<Boolean>() {
      public Boolean run() {
        Entity settings = LdapServerSettingsImpl.GLOBAL.get();
        PrimitiveAssociationSemantics.set(settings, "url", url, String.class);
        PrimitiveAssociationSemantics.set(settings, "formatDN", "uid=$login$,dc=example,dc=com", String.class);
        LdapServerSettingsImpl impl = (LdapServerSettingsImpl) jetbrains.teamsys.dnq.runtime.util.DnqUtils.getPersistentClassInstance(settings, "LdapServerSettings");
        // Even after setEnabled(true), enabled reports false here, which the assertion below
        // requires.
        impl.setEnabled(true, settings);
        return impl.enabled(settings);
      }
    });
    Assert.assertFalse(available);
    RunningProgram.Client c = RunningProgram.get().client();
    String answer = c.request("POST", "/rest/user/login?login=jdoe&password=ldap-pw", null, null);
    // status is read from the client after the request it describes.
    Assert.assertEquals(answer, 403, c.status);
    Assert.assertTrue(answer, answer.contains("Incorrect login or password."));
  }
}

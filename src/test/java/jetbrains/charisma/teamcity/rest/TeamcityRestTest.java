/*
 * Tests TeamcityRest.check against a CiServerStandIn in three cases: integration disabled, correct
 * credentials, and a wrong password. check() creates a server entity inside a session, runs the
 * check, and removes the entity before returning the message. A null result means the connection
 * succeeded.
 */
package jetbrains.charisma.teamcity.rest;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.buildServer.standin.CiServerStandIn;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.teamcity.persistence.TeamcityServerImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import org.junit.Assert;
import org.junit.Test;

/** The CI server connection check against the CI server stand-in. */
public class TeamcityRestTest {
  /**
   * The URL is wrapped in spaces, so the null result with the right password also shows that the
   * surrounding whitespace is tolerated.
   */
  private static String check(final String url, final String password, final boolean enabled) throws Exception {
    return InProgram.inSession(new InProgram.Work<String>() {
      public String run() {
        PrimitiveAssociationSemantics.set((Entity) ServiceLocator.getBean("teamcityServerSettings"), "enabled", enabled, Boolean.class);
        Entity server = TeamcityServerImpl.constructor();
        PrimitiveAssociationSemantics.set(server, "url", " " + url + " ", String.class);
        PrimitiveAssociationSemantics.set(server, "login", "admin", String.class);
        PrimitiveAssociationSemantics.set(server, "password", password, String.class);
        String result = TeamcityRest.check(server);
        // The server entity is removed before the session ends, so no extra server is left behind
        // for other tests.
        EntityOperations.remove(server);
        return result;
      }
    });
  }

  @Test
  public void checksUrlAndCredentials() throws Exception {
    CiServerStandIn ci = new CiServerStandIn(0, "admin", "secret");
    ci.start();
    try {
      Assert.assertEquals("Teamcity integration is disabled.", check(ci.getUrl(), "secret", false));
      // A null result means the URL was reached and the login was accepted.
      Assert.assertNull(check(ci.getUrl(), "secret", true));
      String refused = check(ci.getUrl(), "wrong", true);
      // The null check comes first so that a missing message fails the assertion instead of
      // throwing.
      Assert.assertTrue(refused, refused != null && refused.startsWith("Can't connect to TeamCity: "));
    } finally {
      ci.stop();
      // This last call only leaves the shared integration flag disabled; its result is ignored.
      check("http://localhost/", "x", false);
    }
  }
}

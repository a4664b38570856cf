/*
 * Checks that, with no licence key in the database that PreparedDatabase writes, creating a user,
 * a project or an issue inside InProgram.inSession throws ConstraintsValidationException carrying
 * the expected refusal text. assertRefused wraps each attempt. Reaching Assert.fail means the
 * entity was created, and a caught exception whose message lacks the text fails the assertTrue
 * instead.
 */
package jetbrains.charisma.main;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import org.junit.Assert;
import org.junit.Test;

/** Behind the licence check no key is installed: every new user, project and issue is refused. */
public class LicenceLimitTest {
  /**
   * The message is both the text the exception must contain and the label in the failure. An
   * exception of any other type propagates and ends the test as an error.
   */
  private static void assertRefused(String message, InProgram.Work<Object> work) throws Exception {
    try {
      InProgram.inSession(work);
      Assert.fail("created beyond the licence: " + message);
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains(message));
    }
  }

  @Test
  public void newUserProjectAndIssueStopAtLimit() throws Exception {
    assertRefused("Can't create user due to license restrictions: users limit exceeded.", new InProgram.Work<Object>() {
      public Object run() {
        return UserImpl.constructor("newcomer");
      }
    });
    assertRefused("Can't create project due to license restrictions: projects limit exceeded.", new InProgram.Work<Object>() {
      public Object run() {
        return ProjectImpl.constructor("Second", "SEC", InProgram.users().getRoot());
      }
    });
    assertRefused("Can't create issue due to license restrictions: issues limit exceeded.", new InProgram.Work<Object>() {
      public Object run() {
        // Uses root and the DEMO project from the prepared database, so this attempt needs no new
        // user or project of its own.
        return IssueImpl.createIssueWithNumberInProject(InProgram.users().getRoot(), ProjectImpl.findProject(PreparedDatabase.PROJECT));
      }
    });
  }
}

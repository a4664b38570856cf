/*
 * Each test runs a session that breaks one store rule, and refused catches the
 * ConstraintsValidationException raised when that session ends. The test then checks the first
 * cause's type and the message text. Where it can, it reads the data in a new session to show that
 * the refused one changed nothing. administrator finds the role by name, both to try removing it
 * and to show afterwards that it is still there.
 */
package jetbrains.charisma.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.charisma.smartui.watchFolder.WatchRuleImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.CantRemoveEntityException;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.exodus.database.exceptions.DataIntegrityViolationException;
import jetbrains.exodus.database.exceptions.UniqueIndexViolationException;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

/** Rules the store checks on commit; a refused session leaves the data as it was. */
public class ConstraintsTest {
  /**
   * This returns the exception when the session is refused. If inSession returns normally, it
   * throws an AssertionError, and any other exception passes straight through to the test.
   */
  private static ConstraintsValidationException refused(InProgram.Work<Object> work) throws Exception {
    try {
      InProgram.inSession(work);
    } catch (ConstraintsValidationException e) {
      return e;
    }
    throw new AssertionError("committed");
  }

  private static Entity administrator() {
    // This must be called inside a session. It queries every "Role" entity whose name equals
    // "Administrator" and takes the first.
    return QueryOperations.getFirst(QueryOperations.query(null, "Role", new PropertyEqual("name", "Administrator")));
  }

  @Test
  public void referencedRoleIsNotRemoved() throws Exception {
    ConstraintsValidationException e = refused(new InProgram.Work<Object>() {
      public Object run() {
        EntityOperations.remove(administrator());
        return null;
      }
    });
    // Only the first cause is checked. Removing a role that is still referenced is reported as a
    // CantRemoveEntityException.
    DataIntegrityViolationException cause = e.getCauses().iterator().next();
    Assert.assertTrue(cause instanceof CantRemoveEntityException);
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("Could not delete role \"Administrator\", because it is referenced:"));
    // The message lists what holds the reference, here root's role assignment.
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("role assigned to user \"root\""));
    // A fresh session still finds the role, so the refused removal was not applied.
    Assert.assertNotNull(InProgram.inSession(new InProgram.Work<Entity>() {
      public Entity run() {
        return administrator();
      }
    }));
  }

  @Test
  public void commentWithoutTextIsRefused() throws Exception {
    // The same count work runs before and after, so the test compares the number of comments on
    // issue 1 around the refused session.
    InProgram.Work<Integer> comments = new InProgram.Work<Integer>() {
      public Integer run() {
        return QueryOperations.getSize(AssociationSemantics.getToMany(InProgram.issue(1), "comments"));
      }
    };
    int before = InProgram.inSession(comments);
    ConstraintsValidationException e = refused(new InProgram.Work<Object>() {
      public Object run() {
        Entity issue = InProgram.issue(1);
        ((IssueImpl) DnqUtils.getPersistentClassInstance(issue, "Issue")).addComment("", issue);
        return null;
      }
    });
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("is required"));
    Assert.assertEquals(before, InProgram.inSession(comments).intValue());
  }

  @Test
  public void mailRuleWithoutMailboxIsRefused() throws Exception {
    ConstraintsValidationException e = refused(new InProgram.Work<Object>() {
      public Object run() {
        // The constructor makes a mail rule with no mailbox, and the commit names the missing
        // required link.
        jetbrains.youtrack.mailbox.persistent.MailRuleImpl.constructor();
        return null;
      }
    });
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("MailRule.mailbox is required"));
  }

  @Test
  public void secondGroupWithTheSameNameIsRefused() throws Exception {
    ConstraintsValidationException e = refused(new InProgram.Work<Object>() {
      public Object run() {
        // The new group takes the existing All Users group's name, so the unique index on name
        // refuses it.
        return UserGroupImpl.constructor(PrimitiveAssociationSemantics.get(UserGroupImpl.getAllUsersGroup(), "name", String.class, null));
      }
    });
    Assert.assertTrue(e.getCauses().iterator().next() instanceof UniqueIndexViolationException);
    Assert.assertTrue(e.getMessage(), e.getMessage().contains("Unique property 'name' of UserGroup already has value 'All Users'"));
  }

  @Test
  public void secondWatchRuleOfAnOwnerInAFolderIsRefused() throws Exception {
    // The tag is fetched in its own session, which commits, so it still exists when the later
    // session is refused.
    final Entity tag = InProgram.inSession(() -> IssueTagImpl.getTag(InProgram.users().getRoot(), "ruled", true));
    ConstraintsValidationException e = refused(() -> {
      Entity root = InProgram.users().getRoot();
      // Calling getOrCreate twice in one session gives back the same rule, so no duplicate is made
      // this way.
      Assert.assertEquals(WatchRuleImpl.getOrCreate(root, tag), WatchRuleImpl.getOrCreate(root, tag));
      // The duplicate is therefore built by hand: a new WatchRule with the same owner and folder,
      // which the unique index refuses.
      Entity copy = DnqUtils.getCurrentTransientSession().newEntity("WatchRule");
      UndirectedAssociationSemantics.setManyToOne(root, "watchRules", "owner", copy);
      AggregationAssociationSemantics.setManyToOne(tag, "watchRules", "watchFolder", copy);
      return copy;
    });
    Assert.assertTrue(e.getCauses().iterator().next() instanceof UniqueIndexViolationException);
  }
}

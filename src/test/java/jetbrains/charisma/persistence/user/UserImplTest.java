/*
 * Checks permission checks and time zone lookup on user entities, each inside a store session. may
 * wraps UserImpl.hasPermission for the prepared project. guestReadsOnly builds a session body that
 * removes one of the guest's role links and, if asked, gives the guest reading rights in one
 * project only. The permission test expects both versions to be refused on commit with a licence
 * message. The time zone test changes root's profile zone, reads the zone and puts the old value
 * back, all within one session.
 */
package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import jetbrains.charisma.main.InProgram;
import jetbrains.charisma.main.PreparedDatabase;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.security.RoleImpl;
import jetbrains.charisma.persistence.security.UserGroupImpl;
import jetbrains.charisma.persistence.security.UserRoleImpl;
import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.exceptions.ConstraintsValidationException;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.joda.time.DateTime;
import org.joda.time.DateTimeZone;
import org.junit.Assert;
import org.junit.Test;

public class UserImplTest {
  /**
   * This must run inside a session. permission.get() turns the constant into its permission
   * entity, and the check is made for the project named by PreparedDatabase.PROJECT.
   */
  private static boolean may(Entity user, jetbrains.teamsys.dnq.runtime.queries.EnumConst permission) {
    UserImpl users = DnqUtils.getPersistentClassInstance(user, "User");
    return users.hasPermission(permission.get(), ProjectImpl.findProject(PreparedDatabase.PROJECT), user);
  }

  /** The guest's role (Observer) is dropped; with inDemoOnly a DEMO-only reader group is given instead. */
  private static InProgram.Work<Object> guestReadsOnly(final boolean inDemoOnly) {
    return new InProgram.Work<Object>() {
      public Object run() {
        // getFirst takes a single userRoles link, so if the guest had several, only one is
        // removed.
        EntityOperations.remove(QueryOperations.getFirst(AssociationSemantics.getToMany(InProgram.users().getGuest(), "userRoles")));
        if (inDemoOnly) {
          // This role grants only READ_ISSUE and READ_COMMENT. It is bound to a new group through
          // a user role limited to the prepared project, and the guest then joins the group.
          Entity role = RoleImpl.constructor("Demo reader");
          ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(PermissionImpl.READ_ISSUE.get(), role);
          ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(PermissionImpl.READ_COMMENT.get(), role);
          Entity group = UserGroupImpl.constructor("Demo readers");
          // Adding the project to the user role is what limits the grant to one project, which the
          // licence check does not accept.
          DirectedAssociationSemantics.createToMany(UserRoleImpl.createRoleForGroup(group, role), "projects", ProjectImpl.findProject(PreparedDatabase.PROJECT));
          UndirectedAssociationSemantics.createManyToMany(group, "users", "groups", InProgram.users().getGuest());
        }
        return null;
      }
    };
  }

  @Test
  public void permissionByRoleGroupAndProject() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity guest = InProgram.users().getGuest();
        Assert.assertTrue(may(InProgram.users().getRoot(), PermissionImpl.UPDATE_ISSUE));
        Assert.assertTrue(may(guest, PermissionImpl.READ_ISSUE));
        Assert.assertFalse(may(guest, PermissionImpl.UPDATE_ISSUE));
        return null;
      }
    });
    // without a key the guest must read in every project: a role bound to a project does not count
    for (boolean inDemoOnly : new boolean[]{false, true}) {
      // Each version runs in its own session. Assert.fail raises an AssertionError, which this
      // catch does not take, so a session that commits fails the test.
      try {
        InProgram.inSession(guestReadsOnly(inDemoOnly));
        Assert.fail();
      } catch (ConstraintsValidationException e) {
        Assert.assertTrue(e.getMessage(), e.getMessage().contains("Removing \"Read Issue\" and \"Read Comment\" permissions from guest account violates the current license agreement."));
      }
    }
  }

  /** A profile zone with daylight saving keeps its rules: Berlin is one hour ahead in January and two in July. */
  @Test
  public void timeZoneFollowsDaylightSaving() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity root = InProgram.users().getRoot();
        Entity profile = AssociationSemantics.getToOne(root, "profile");
        // The old zone id is read first so it can be written back before the session ends. The
        // changed value is then never committed, even if an assert below fails.
        String old = (String) PrimitiveAssociationSemantics.get(profile, "timezoneId", String.class, null);
        PrimitiveAssociationSemantics.set(profile, "timezoneId", "Europe/Berlin", String.class);
        // The zone is read while the profile still holds "Europe/Berlin", and it keeps its rules
        // after the id is put back.
        DateTimeZone zone = ((UserImpl) DnqUtils.getPersistentClassInstance(root, "User")).getTimeZone(root);
        PrimitiveAssociationSemantics.set(profile, "timezoneId", old, String.class);
        // The offsets are in milliseconds: 3600000 is one hour in winter and 7200000 is two hours
        // in summer, both measured at a UTC instant.
        Assert.assertEquals(3600000, zone.getOffset(new DateTime(2024, 1, 15, 12, 0, DateTimeZone.UTC).getMillis()));
        Assert.assertEquals(7200000, zone.getOffset(new DateTime(2024, 7, 15, 12, 0, DateTimeZone.UTC).getMillis()));
        return null;
      }
    });
  }
}

package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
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
import org.junit.Assert;
import org.junit.Test;

public class UserImplTest {
  private static boolean may(Entity user, jetbrains.teamsys.dnq.runtime.queries.EnumConst permission) {
    UserImpl users = DnqUtils.getPersistentClassInstance(user, "User");
    return users.hasPermission(permission.get(), ProjectImpl.findProject(PreparedDatabase.PROJECT), user);
  }

  /** The guest joins a group whose role reads issues and comments, in DEMO only or everywhere. */
  private static InProgram.Work<Object> guestReads(final boolean inDemoOnly) {
    return new InProgram.Work<Object>() {
      public Object run() {
        Entity role = RoleImpl.constructor(inDemoOnly ? "Demo reader" : "Reader");
        ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(PermissionImpl.READ_ISSUE.get(), role);
        ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(PermissionImpl.READ_COMMENT.get(), role);
        Entity group = UserGroupImpl.constructor(inDemoOnly ? "Demo readers" : "Readers");
        Entity groupRole = UserRoleImpl.createRoleForGroup(group, role);
        if (inDemoOnly) {
          DirectedAssociationSemantics.createToMany(groupRole, "projects", ProjectImpl.findProject(PreparedDatabase.PROJECT));
        }
        UndirectedAssociationSemantics.createManyToMany(group, "users", "groups", InProgram.users().getGuest());
        return null;
      }
    };
  }

  @Test
  public void permissionByRoleGroupAndProject() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Assert.assertTrue(may(InProgram.users().getRoot(), PermissionImpl.UPDATE_ISSUE));
        Assert.assertFalse(may(InProgram.users().getGuest(), PermissionImpl.READ_ISSUE));
        return null;
      }
    });
    // without a key the guest must read in every project: a role bound to a project does not count
    try {
      InProgram.inSession(guestReads(true));
      Assert.fail();
    } catch (ConstraintsValidationException e) {
      Assert.assertTrue(e.getMessage(), e.getMessage().contains("Removing \"Read Issue\" and \"Read Comment\" permissions from guest account violates the current license agreement."));
    }
    InProgram.inSession(guestReads(false));
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Entity guest = InProgram.users().getGuest();
        Assert.assertTrue(may(guest, PermissionImpl.READ_ISSUE));
        Assert.assertFalse(may(guest, PermissionImpl.UPDATE_ISSUE));
        return null;
      }
    });
  }
}

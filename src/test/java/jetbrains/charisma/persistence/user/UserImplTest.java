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
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import org.junit.Assert;
import org.junit.Test;

public class UserImplTest {
  private static boolean may(Entity user, jetbrains.teamsys.dnq.runtime.queries.EnumConst permission) {
    UserImpl users = DnqUtils.getPersistentClassInstance(user, "User");
    return users.hasPermission(permission.get(), ProjectImpl.findProject(PreparedDatabase.PROJECT), user);
  }

  @Test
  public void permissionByRoleGroupAndProject() throws Exception {
    InProgram.inSession(new InProgram.Work<Object>() {
      public Object run() {
        Assert.assertTrue(may(InProgram.users().getRoot(), PermissionImpl.UPDATE_ISSUE));
        Assert.assertFalse(may(InProgram.users().getGuest(), PermissionImpl.READ_ISSUE));
        Entity role = RoleImpl.constructor("Reader");
        ((RoleImpl) DnqUtils.getPersistentClassInstance(role, "Role")).addPermission(PermissionImpl.READ_ISSUE.get(), role);
        Entity group = UserGroupImpl.constructor("Readers");
        Entity groupRole = UserRoleImpl.createRoleForGroup(group, role);
        DirectedAssociationSemantics.createToMany(groupRole, "projects", ProjectImpl.findProject(PreparedDatabase.PROJECT));
        UndirectedAssociationSemantics.createManyToMany(group, "users", "groups", InProgram.users().getGuest());
        return null;
      }
    });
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

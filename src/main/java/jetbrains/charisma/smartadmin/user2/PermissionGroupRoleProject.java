/*
 * Gathers, for one permission entity, sets of group, role and project entities plus an allProjects
 * flag. equals and hashCode use only the permission, so a hash-based collection holds at most one
 * instance per permission, whatever its sets contain.
 */
package jetbrains.charisma.smartadmin.user2;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashSet;
import java.util.Set;

import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.SetSequence;

public class PermissionGroupRoleProject {
  Entity permission;
  Set<Entity> groups = SetSequence.fromSet(new HashSet<Entity>());
  Set<Entity> roles = SetSequence.fromSet(new HashSet<Entity>());
  Set<Entity> projects = SetSequence.fromSet(new HashSet<Entity>());
  boolean allProjects = false;

  public PermissionGroupRoleProject(Entity p) {
    this.permission = p;
  }

  @Override
  public int hashCode() {
    return permission.hashCode();
  }

  @Override
  public boolean equals(Object o) {
    return o instanceof PermissionGroupRoleProject && EntityOperations.equals(permission, ((PermissionGroupRoleProject) o).permission);
  }
}

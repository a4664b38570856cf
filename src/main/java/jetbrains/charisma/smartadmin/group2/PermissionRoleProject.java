package jetbrains.charisma.smartadmin.group2;

import java.util.LinkedHashSet;
import java.util.Set;

import jetbrains.exodus.database.Entity;

/**
 * One row of a group's permission table: a permission, the roles of the group that grant it and
 * the projects it is granted in (or all projects).
 */
public class PermissionRoleProject {
  public final Entity permission;
  public final Set<Entity> roles = new LinkedHashSet<Entity>();
  public final Set<Entity> projects = new LinkedHashSet<Entity>();
  public boolean allProjects;

  public PermissionRoleProject(Entity permission) {
    this.permission = permission;
  }
}

package jetbrains.charisma.persistence.user;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import jetbrains.exodus.core.dataStructures.Pair;
import jetbrains.exodus.core.dataStructures.hash.LongHashMap;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.EntityId;

/**
 * The permissions of every user that has the same direct user roles and the same groups: which
 * projects each permission is held in, the groups, the roles and the project custom fields that may
 * be read or written. Built once by UserPermissionsCacheData and shared by handle.
 */
public class PermissionData {
  private final String handle;
  private final Set<Entity> groups;
  private final Set<Entity> userRoles = new LinkedHashSet<Entity>();
  private final Set<Entity> roles = new LinkedHashSet<Entity>();
  private final Map<Entity, List<Entity>> permissionToProject = new HashMap<Entity, List<Entity>>();
  private final List<Entity> readPermittedCustomFields = new ArrayList<Entity>();
  private final List<Entity> writePermittedCustomFields = new ArrayList<Entity>();

  /**
   * @param userRoles      the user's own UserRole entities
   * @param roles          the roles those user roles grant
   * @param groups         the user's groups, the all-users group included
   * @param allGroupsData  group local id to the group's UserRole entities and their roles
   * @param allProjectCustomFields every project custom field, sorted by ordinal
   * @param sortedProjects the projects to consider, sorted by UserImpl.PROJECT_COMPARATOR
   */
  public PermissionData(Set<Entity> userRoles, Set<Entity> roles, Set<Entity> groups, LongHashMap<Pair<Set<Entity>, Set<Entity>>> allGroupsData, List<Entity> allProjectCustomFields, List<Entity> sortedProjects, String handle) {
    this.handle = handle;
    this.groups = groups;
    this.userRoles.addAll(userRoles);
    this.roles.addAll(roles);
    for (Entity group : groups) {
      Pair<Set<Entity>, Set<Entity>> groupData = allGroupsData.get(group.getId().getLocalId());
      if (groupData != null) {
        this.userRoles.addAll(groupData.getFirst());
        this.roles.addAll(groupData.getSecond());
      }
    }
    Set<Entity> allProjects = new HashSet<Entity>(sortedProjects);
    Map<Entity, Set<Entity>> projectsByPermission = new HashMap<Entity, Set<Entity>>();
    for (Entity userRole : this.userRoles) {
      Entity role = AssociationSemantics.getToOne(userRole, "role");
      if (EntityOperations.equals(role, null)) {
        continue;
      }
      // A user role without projects of its own stands for every project.
      List<Entity> ownProjects = new ArrayList<Entity>();
      for (Entity p : AssociationSemantics.getToMany(userRole, "projects")) {
        if (allProjects.contains(p)) {
          ownProjects.add(p);
        }
      }
      boolean allOfThem = AssociationSemantics.getToMany(userRole, "projects").iterator().hasNext() == false;
      for (Entity permission : AssociationSemantics.getToMany(role, "permissions")) {
        Set<Entity> projects = projectsByPermission.get(permission);
        if (projects == null) {
          projects = new HashSet<Entity>();
          projectsByPermission.put(permission, projects);
        }
        projects.addAll(allOfThem ? sortedProjects : ownProjects);
      }
    }
    for (Map.Entry<Entity, Set<Entity>> e : projectsByPermission.entrySet()) {
      List<Entity> projects = new ArrayList<Entity>(e.getValue());
      Collections.sort(projects, UserImpl.PROJECT_COMPARATOR);
      permissionToProject.put(e.getKey(), projects);
    }
    for (Entity pcf : allProjectCustomFields) {
      Entity prototype = AssociationSemantics.getToOne(pcf, "prototype");
      Entity project = AssociationSemantics.getToOne(pcf, "project");
      if (EntityOperations.equals(prototype, null) || EntityOperations.equals(project, null)) {
        continue;
      }
      if (heldIn(AssociationSemantics.getToOne(prototype, "readPermission"), project)) {
        readPermittedCustomFields.add(pcf);
      }
      if (heldIn(AssociationSemantics.getToOne(prototype, "writePermission"), project)) {
        writePermittedCustomFields.add(pcf);
      }
    }
  }

  private boolean heldIn(Entity permission, Entity project) {
    if (EntityOperations.equals(permission, null)) {
      return false;
    }
    List<Entity> projects = permissionToProject.get(permission);
    return projects != null && Collections.binarySearch(projects, project, UserImpl.PROJECT_COMPARATOR) >= 0;
  }

  /**
   * A key that is the same for the same direct user roles and groups, whatever their order: the
   * sorted ids, e.g. "ur:12,15;g:3".
   */
  public static String createHandle(Iterable<Entity> userRoles, Iterable<Entity> groups) {
    return "ur:" + ids(userRoles) + ";g:" + ids(groups);
  }

  private static String ids(Iterable<Entity> entities) {
    List<String> ids = new ArrayList<String>();
    if (entities != null) {
      for (Entity e : entities) {
        EntityId id = e.getId();
        ids.add(id == null ? "?" : id.toString());
      }
    }
    Collections.sort(ids);
    StringBuilder builder = new StringBuilder();
    for (String id : ids) {
      if (builder.length() > 0) {
        builder.append(',');
      }
      builder.append(id);
    }
    return builder.toString();
  }

  public String getHandle() {
    return handle;
  }

  public Map<Entity, List<Entity>> getPermissionToProject() {
    return permissionToProject;
  }

  public Iterable<Entity> getGroups() {
    return groups;
  }

  public Iterable<Entity> getRoles() {
    return roles;
  }

  public Iterable<Entity> getUserRoles() {
    return userRoles;
  }

  public Iterable<Entity> getReadPermittedCustomFields() {
    return readPermittedCustomFields;
  }

  public Iterable<Entity> getWritePermittedCustomFields() {
    return writePermittedCustomFields;
  }

  public Iterable<Entity> getReadPermittedCustomFields(Entity prototype) {
    return ofPrototype(readPermittedCustomFields, prototype);
  }

  public Iterable<Entity> getWritePermittedCustomFields(Entity prototype) {
    return ofPrototype(writePermittedCustomFields, prototype);
  }

  private static List<Entity> ofPrototype(List<Entity> fields, Entity prototype) {
    List<Entity> result = new ArrayList<Entity>();
    for (Entity pcf : fields) {
      if (EntityOperations.equals(AssociationSemantics.getToOne(pcf, "prototype"), prototype)) {
        result.add(pcf);
      }
    }
    return result;
  }
}

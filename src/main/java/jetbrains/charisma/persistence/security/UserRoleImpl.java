/*
 * Defines the persistent "UserRole" entity type, which gives a principal a role, optionally
 * limited to a set of projects. The principal is either a user (aggregated through
 * "userRoles"/"user") or a user group (through "groupRoles"/"userGroup"). An empty project set
 * stands for all projects, as getVisibleName shows. Before a role is removed or its projects are
 * narrowed, each permission of the role goes to UserImpl.tryDelegatePermissions together with the
 * current resident user's permission map. Creation and removal are written to SecurityLog.
 * createRoleWithCheck grants a role to a principal by merging with the roles the principal already
 * holds.
 */
package jetbrains.charisma.persistence.security;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.IncomingLinkViolation;
import com.jetbrains.teamsys.dnq.database.MessageBuilder;

import java.util.Collection;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ConstraintsErrorMessageUtil;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.And;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class UserRoleImpl extends BasePersistentClassImpl {
  private static String __ENTITY_TYPE__ = "UserRole";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  protected Entity _constructor(final Entity user, final Entity role, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    {
      // The user becomes the aggregate owner of the new role through its "userRoles" collection.
      AggregationAssociationSemantics.setManyToOne(user, "userRoles", "user", entity);
      DirectedAssociationSemantics.setToOne(entity, "role", role);
      // "<no role>" is logged when the role has no name.
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user " + ((UserImpl) DnqUtils.getPersistentClassInstance(user, "User")).getVisibleNameWithLogin(user));
    }
    return entity;
  }

  protected Entity _constructor(Entity userGroup, final Entity role, boolean fake, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    {
      AggregationAssociationSemantics.setManyToOne(userGroup, "groupRoles", "userGroup", entity);
      DirectedAssociationSemantics.setToOne(entity, "role", role);
      // "All Users" is logged when the group has no name.
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(role, "name", String.class, "<no role>") + " created for user group " + PrimitiveAssociationSemantics.get(userGroup, "name", String.class, "All Users"));
    }
    return entity;
  }

  @Override
  public IncomingLinkViolation createIncomingLinkViolation(String name) {
    final String linkName = name;
    // Only the "role" incoming link gets a per-instance message, built by
    // ConstraintsErrorMessageUtil; any other link name gets a plain violation.
    if ("role".equals(linkName)) {
      return new IncomingLinkViolation(linkName) {
        public Collection<String> getDescription() {
          return createPerInstanceErrorMessage(new MessageBuilder() {
            public String build(Iterable<Entity> links, final Entity entity, boolean objectRemoved) {
              return ConstraintsErrorMessageUtil.createReportAboutUserRole(entity);
            }
          });
        }
      };
    }
    return new IncomingLinkViolation(linkName);
  }

  @Override
  public void destructor(final Entity entity) {
    // Delegation runs only when there is a current resident user; the logging below runs either
    // way.
    final Entity u = CurrentUserResidence.getResident();
    if (!(EntityOperations.equals(u, null))) {
      final Entity role = AssociationSemantics.getToOne(entity, "role");
      if (!(EntityOperations.equals(role, null))) {
        for (final Entity permission : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(role, "permissions"))) {
          // Each permission of the role is passed along with the role being removed and all of its
          // projects.
          UserImpl.tryDelegatePermissions(((UserImpl) DnqUtils.getPersistentClassInstance(u, "User")).getPermissionsMap(u), permission, entity, new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(entity, "projects")));
        }
      }
    }
    // A set "user" link means a user role; otherwise the role is logged as belonging to a user
    // group.
    if (!(EntityOperations.equals(AssociationSemantics.getToOne(entity, "user"), null))) {
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user " + ((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(entity, "user"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(entity, "user")));
    } else {
      SecurityLog.info("role " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>") + " removed from user group " + PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "userGroup"), "name", String.class, "All Users"));
    }
    // The base destructor is called last, so the links read above are taken before it runs.
    super.destructor(entity);
  }

  /**
   * Builds "name: " followed by the projects. For example, a role "Dev" with projects A and B
   * gives "Dev: A; B; ", and one with no projects gives "Dev: All Projects".
   */
  public String getVisibleName(final Entity entity) {
    final StringBuilder res = new StringBuilder();
    res.append(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(entity, "role"), "name", String.class, "<no role>")).append(": ");
    if (QueryOperations.isEmpty(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(entity, "projects")))) {
      res.append("All Projects");
    } else {
      Sequence.fromIterable((Iterable<Entity>) new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(entity, "projects"))).visitAll(new IVisitor<Entity>() {
        public void visit(Entity it) {
          res.append(PrimitiveAssociationSemantics.get(it, "name", String.class, "<undefined>")).append("; ");
        }
      });
    }
    return res.toString();
  }

  public Iterable<Entity> getPossibleProjectsToAdd(final Entity entity) {
    // All projects minus the ones this role is already limited to.
    return QueryOperations.exclude(QueryOperations.queryGetAll("Project"), new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(entity, "projects")));
  }

  public void removeProjects(Iterable<Entity> projects, final Entity entity) {
    // The role is deleted when no project would remain. For example, with projects {A, B},
    // removing {A, B} deletes the role, while removing {A} keeps it with {B}. A role with no
    // projects also gives an empty result, so it is deleted.
    boolean shouldDeleteRole = QueryOperations.isEmpty(QueryOperations.exclude(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(entity, "projects")), projects));
    if (shouldDeleteRole) {
      EntityOperations.remove(entity);
    } else {
      for (Entity permission : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(AssociationSemantics.getToOne(entity, "role"), "permissions"))) {
        // Before the projects are unlinked, each permission of the role is passed with only the
        // projects being removed.
        UserImpl.tryDelegatePermissions(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getPermissionsMap(CurrentUserResidence.getResident()), permission, entity, projects);
      }
      Sequence.fromIterable((Iterable<Entity>) projects).visitAll(new IVisitor<Entity>() {
        public void visit(final Entity __removeit__) {
          DirectedAssociationSemantics.removeToMany(entity, "projects", __removeit__);
        }
      });
    }
  }

  private static Entity constructor(Entity user, Entity role) {
    return ((UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(user, role, __ENTITY_TYPE__);
  }

  /**
   * Private. Callers use createRoleForUser or createRoleForGroup, and the boolean only selects
   * this overload.
   */
  private static Entity constructor(Entity userGroup, Entity role, boolean fake) {
    return ((UserRoleImpl) DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(userGroup, role, fake, __ENTITY_TYPE__);
  }

  public static Entity createRoleForUser(Entity user, Entity role) {
    return constructor(user, role);
  }

  public static Entity createRoleForGroup(Entity userGroup, Entity role) {
    return constructor(userGroup, role, false);
  }

  /**
   * Returns false and changes nothing when the roles given already contain r with no projects,
   * which means r covers every project. Otherwise it grants r to forPrincipal and returns true.
   */
  public static boolean createRoleWithCheck(final Entity r, Iterable<Entity> forProjects, Iterable<Entity> roles, final Entity forPrincipal, boolean isUser) {
    boolean changed = false;
    if (QueryOperations.isEmpty(QueryOperations.query(roles, "UserRole", new And(new LinkEqual("role", r), new LinkEqual("projects", null))))) {
      // Existing, not yet removed roles among those given that carry r.
      final Iterable<Entity> roleRoles = Sequence.fromIterable(roles).where(new IWhereFilter<Entity>() {
        public boolean accept(Entity it) {
          return EntityOperations.equals(AssociationSemantics.getToOne(it, "role"), r) && !(EntityOperations.isRemoved(it));
        }
      });
      // An empty forProjects means all projects. Permissions are delegated for every project not
      // already covered by the existing roles for r. Those roles are then deleted and replaced by
      // one role without projects.
      if (QueryOperations.isEmpty(forProjects)) {
        for (Entity permission : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(r, "permissions"))) {
          UserImpl.tryDelegatePermissions(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getPermissionsMap(CurrentUserResidence.getResident()), permission, forPrincipal, QueryOperations.exclude(QueryOperations.queryGetAll("Project"), QueryOperations.selectManyDistinct(roleRoles, "projects")));
        }
        if (!(QueryOperations.isEmpty(roleRoles))) {
          Sequence.fromIterable((Iterable<Entity>) roleRoles).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
              EntityOperations.remove(it);
            }
          });
        }
        if (isUser) {
          createRoleForUser(forPrincipal, r);
        } else {
          createRoleForGroup(forPrincipal, r);
        }
        changed = true;
      } else {
        // Permissions are delegated for the requested projects only.
        for (Entity permission : new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(r, "permissions"))) {
          UserImpl.tryDelegatePermissions(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).getPermissionsMap(CurrentUserResidence.getResident()), permission, forPrincipal, forProjects);
        }
        // The first existing role for r is reused; a new one is created only if none exists. For
        // example, an existing role with {A} asked for {B} ends with {A, B}.
        final Entity userRole = (QueryOperations.isEmpty(roleRoles) ?
          (isUser ?
            createRoleForUser(forPrincipal, r) :
            createRoleForGroup(forPrincipal, r)
          ) :
          QueryOperations.getFirst(roleRoles)
        );
        Sequence.fromIterable((Iterable<Entity>) forProjects).visitAll(new IVisitor<Entity>() {
          public void visit(final Entity __addallit__) {
            DirectedAssociationSemantics.createToMany(userRole, "projects", __addallit__);
          }
        });
        changed = true;
      }
    }
    return changed;
  }
}

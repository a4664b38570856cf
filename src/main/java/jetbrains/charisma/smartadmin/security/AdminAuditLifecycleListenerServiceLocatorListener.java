/*
 * Records administrative changes to access control in the security log by hooking entity update
 * events. Once onAfterInit runs, it registers one synchronous update listener each for User,
 * UserRole and Role entities with the shared events multiplexer. Each listener first checks
 * whether one to-many link changed: groups, projects or permissions. It then builds a message
 * through AuditUtil. For a new entity the message lists the whole link set; for an existing one it
 * lists the added and removed links. Finally it appends a description of the owner and writes the
 * line to SecurityLog.
 */
package jetbrains.charisma.smartadmin.security;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.SecurityLog;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocatorAdapter;
import jetbrains.teamsys.dnq.runtime.events.EntityAdapter;
import jetbrains.teamsys.dnq.runtime.events.EventsMultiplexer;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AdminAuditLifecycleListenerServiceLocatorListener extends ServiceLocatorAdapter {
  protected static Log log = LogFactory.getLog(AdminAuditLifecycleListenerServiceLocatorListener.class);

  public AdminAuditLifecycleListenerServiceLocatorListener() {
  }

  /**
   * Callback from the service locator after initialization; the three audit listeners are attached
   * only from this call on.
   */
  public void onAfterInit() {
    if (log.isInfoEnabled()) {
      log.info("Adding listeners for admin audit");
    }
    EventsMultiplexer.getInstance().addListener("User", new EntityAdapter() {

      // Reads everything from the old entity, which as a TransientEntity exposes the change
      // tracking that hasChanges, isNew and the added/removed link queries need; current is never
      // used.
      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "groups")) {
          StringBuilder sb = null;
          // A user created in this transaction has no prior state, so the full group set is listed
          // instead of a diff.
          if (EntityOperations.isNew(old)) {
            sb = AuditUtil.sbNew("groups ", new StaticTypedIterableDecorator("UserGroup", AssociationSemantics.getToMany(old, "groups")), new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity g) {
                // Group label for the message, with "All Users" as the fallback value handed to
                // the getter.
                return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            });
          } else {
            sb = AuditUtil.sbAddedAndRemoved("groups ", AssociationSemantics.getAddedLinks((TransientEntity) old, "groups"), AssociationSemantics.getRemovedLinks((TransientEntity) old, "groups"), new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity g) {
                return (String) PrimitiveAssociationSemantics.get(g, "name", String.class, "All Users");
              }
            });
          }
          // A null builder from AuditUtil means there is nothing to report, so no line is written.
          if (sb != null) {
            sb.append("user ");
            // Ends the message with "user " and the user's visible name with login, resolved
            // through the persistent class for User.
            sb.append(((UserImpl) DnqUtils.getPersistentClassInstance(old, "User")).getVisibleNameWithLogin(old));
            SecurityLog.info(sb.toString());
          }
        }
      }
    });
    // UserRole ties a role to a user or a group, and its project set narrows where that role
    // applies.
    EventsMultiplexer.getInstance().addListener("UserRole", new EntityAdapter() {

      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "projects")) {
          StringBuilder sb = null;
          if (EntityOperations.isNew(old)) {
            sb = AuditUtil.sbNew("projects ", new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(old, "projects")), new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity p) {
                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
              }
            });
          } else if (Sequence.fromIterable(new StaticTypedIterableDecorator("Project", AssociationSemantics.getToMany(old, "projects"))).isEmpty()) {
            // an empty project set means the role applies to all projects
            sb = new StringBuilder(512);
            // Reached only for an existing assignment whose project set is now empty; instead of a
            // diff, the message states the all-projects scope.
            sb.append("All Projects set for ");
          } else {
            sb = AuditUtil.sbAddedAndRemoved("projects ", AssociationSemantics.getAddedLinks((TransientEntity) old, "projects"), AssociationSemantics.getRemovedLinks((TransientEntity) old, "projects"), new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity p) {
                return (String) PrimitiveAssociationSemantics.get(p, "name", String.class, "<undefined>");
              }
            });
          }
          if (sb != null) {
            sb.append("role ");
            // Role name, with "<no role>" as fallback. For example, role Developer assigned to
            // group Testers gives "... role Developer for userGroup Testers".
            sb.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "role"), "name", String.class, "<no role>"));
            // A linked user takes precedence; otherwise the assignment is described by its
            // userGroup, whose fallback label is "All Users".
            if (!(EntityOperations.equals(AssociationSemantics.getToOne(old, "user"), null))) {
              sb.append(" for user ");
              sb.append(((UserImpl) DnqUtils.getPersistentClassInstance(AssociationSemantics.getToOne(old, "user"), "User")).getVisibleNameWithLogin(AssociationSemantics.getToOne(old, "user")));
            } else {
              sb.append(" for userGroup ");
              sb.append((String) PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(old, "userGroup"), "name", String.class, "All Users"));
            }
            SecurityLog.info(sb.toString());
          }
        }
      }
    });
    EventsMultiplexer.getInstance().addListener("Role", new EntityAdapter() {

      public void updatedSync(Entity old, Entity current) {
        if (EntityOperations.hasChanges((TransientEntity) old, "permissions")) {
          StringBuilder sb = null;
          if (EntityOperations.isNew(old)) {
            sb = AuditUtil.sbNew("permissions ", new StaticTypedIterableDecorator("IPermission", AssociationSemantics.getToMany(old, "permissions")), new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity p) {
                // Permissions are labelled by their enum constant name, with no fallback label.
                return (String) PrimitiveAssociationSemantics.get(p, "__ENUM_CONST_NAME__", String.class, null);
              }
            });
          } else {
            sb = AuditUtil.sbAddedAndRemoved("permissions ", AssociationSemantics.getAddedLinks((TransientEntity) old, "permissions"), AssociationSemantics.getRemovedLinks((TransientEntity) old, "permissions"), new _FunctionTypes._return_P1_E0<String, Entity>() {

              public String invoke(Entity p) {
                return (String) PrimitiveAssociationSemantics.get(p, "__ENUM_CONST_NAME__", String.class, null);
              }
            });
          }
          if (sb != null) {
            sb.append("role ");
            // Here the audited entity is the role itself, so its own name ends the message.
            sb.append((String) PrimitiveAssociationSemantics.get(old, "name", String.class, "<no role>"));
            SecurityLog.info(sb.toString());
          }
        }
      }
    });
  }
}

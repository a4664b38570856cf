/*
 * Removes links to UserRole entities that no longer exist from groups and users. apply first
 * collects every existing UserRole into a set. It then checks each UserGroup's "groupRoles" and
 * each User's "userRoles", and removes and logs any role that is not in the set. The refactoring
 * is then recorded as applied.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.core.dataStructures.hash.HashSet;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixUserRoles extends Refactoring {

    protected static Log log = LogFactory.getLog(RefactoringFixUserRoles.class);

    public RefactoringFixUserRoles() {
    }

    public void apply(Entity metaDataEntity) {
        // The set is sized from the current role count, and the roles are queried a second time to
        // fill it.
        HashSet<Entity> allUserRoles = new HashSet<Entity>(QueryOperations.getSize(QueryOperations.queryGetAll("UserRole")));
        // Membership depends on the equals and hashCode of the role entities.
        for (Entity role : QueryOperations.queryGetAll("UserRole")) {
            allUserRoles.add(role);
        }
        for (Entity group : QueryOperations.queryGetAll("UserGroup")) {
            for (Entity role : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(group, "groupRoles"))) {
                // A role that can still be reached through the link but is not returned by
                // queryGetAll("UserRole") is treated as deleted.
                if (!(allUserRoles.contains(role))) {
                    if (log.isInfoEnabled()) {
                        log.info("Removing deleted group role " + role + " from parent " + group);
                    }
                    // The link is removed from the group's side only. No role entity is touched.
                    DirectedAssociationSemantics.removeToMany(group, "groupRoles", role);
                }
            }
        }
        for (Entity user : QueryOperations.queryGetAll("User")) {
            for (Entity role : new StaticTypedIterableDecorator("UserRole", AssociationSemantics.getToMany(user, "userRoles"))) {
                if (!(allUserRoles.contains(role))) {
                    if (log.isInfoEnabled()) {
                        log.info("Removing deleted user role " + role + " from parent " + user);
                    }
                    // As with groups, only the user's "userRoles" link is removed.
                    DirectedAssociationSemantics.removeToMany(user, "userRoles", role);
                }
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}

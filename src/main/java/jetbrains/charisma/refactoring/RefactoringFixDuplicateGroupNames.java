/*
 * Gives each user group a name that is unique when case is ignored. apply reads every UserGroup
 * once and keeps a map from lower-cased name to the first group seen with that key. A later group
 * with the same key is renamed to the first numbered variant of its name that no stored group
 * already has. Each rename is committed as it happens, and the refactoring is then recorded as
 * applied on the metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class RefactoringFixDuplicateGroupNames extends Refactoring {

    private static final Log uniqueConstraintsLog = LogFactory.getLog("UNIQUECONSTRAINTSRESOLUTION");

    public RefactoringFixDuplicateGroupNames() {
    }

    public void apply(Entity metaDataEntity) {
        Map<String, Entity> groupMap = MapSequence.fromMap(new HashMap<String, Entity>());
        for (Entity it : Sequence.fromIterable(QueryOperations.queryGetAll("UserGroup")).toListSequence()) {
            // An unset name is read as "All Users", so such a group shares a key with any group
            // named "all users" in any case.
            String name = (String) PrimitiveAssociationSemantics.get(it, "name", String.class, "All Users");
            String nameLowerCase = name.toLowerCase();
            Entity group = MapSequence.fromMap(groupMap).get(nameLowerCase);
            if (EntityOperations.equals(group, null)) {
                MapSequence.fromMap(groupMap).put(nameLowerCase, it);
            } else {
                // The counter starts at 0, so a second "Admins" becomes "Admins0". If a group
                // already has exactly that name, it becomes "Admins1", and so on.
                int i = 0;
                while (true) {
                    String nameCandidate = name + i;
                    // The store check is an exact-case match on name, unlike the lower-cased map
                    // keys.
                    if (QueryOperations.isEmpty(QueryOperations.query(null, "UserGroup", new PropertyEqual("name", nameCandidate)))) {
                        PrimitiveAssociationSemantics.set(it, "name", nameCandidate, String.class);
                        uniqueConstraintsLog.trace("Group " + name + " got new name: " + nameCandidate);
                        // The new name is registered too, so a later group whose lower-cased name
                        // equals it is also renamed.
                        MapSequence.fromMap(groupMap).put(nameCandidate.toLowerCase(), it);
                        DnqUtils.getCurrentTransientSession().intermediateCommit();
                        break;
                    }
                    i++;
                }
            }
        }
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaDataEntity);
    }

}

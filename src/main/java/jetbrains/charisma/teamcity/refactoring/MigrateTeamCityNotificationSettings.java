/*
 * Turns on the profile-level TeamCity notification flag for every user whose own
 * tcNotificationsEnabled property is true, then records this refactoring by name as applied in the
 * application metadata. Users whose flag is false or unset keep their profile setting as it is.
 */
package jetbrains.charisma.teamcity.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class MigrateTeamCityNotificationSettings extends Refactoring {

    @Override
    public void apply(Entity scopedApp) {
        // Enable settings for users
        Sequence.fromIterable((((Iterable<Entity>) QueryOperations.query(null, "User", new PropertyEqual("tcNotificationsEnabled", true))))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                // The flag is written on the user's to-one profile entity, not on the user itself,
                // and is always set to true.
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(it, "profile"), "tcCCCNotificationsEnabled", Boolean.valueOf(true), Boolean.class);
            }
        });

        // Mark refactoring as applied
        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(scopedApp, "ApplicationMetaData")).saveAsAppliedRefactoring(
                getName(), scopedApp);
    }
}

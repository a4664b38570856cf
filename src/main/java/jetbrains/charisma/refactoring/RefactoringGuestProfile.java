/*
 * Resets welcomeActiveTab to 0 in the profile of each user whose login is exactly "guest".
 * shouldApply returns false in test mode, and apply then sets the profile property on every match
 * the query returns.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import jetbrains.charisma.main.ConfigurationUtil;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;

public class RefactoringGuestProfile extends Refactoring {

    public RefactoringGuestProfile() {
    }

    public boolean shouldApply(Entity metaDataEntity) {
        // The result depends only on ConfigurationUtil.isTestMode(), not on the metadata entity.
        return !(ConfigurationUtil.isTestMode());
    }

    public void apply(Entity metaDataEntity) {
        // The login match is exact, so zero or several users may be updated.
        Sequence.fromIterable(QueryOperations.query(null, "User", new PropertyEqual("login", "guest"))).visitAll(new IVisitor<Entity>() {
            public void visit(Entity it) {
                // The value is stored as an Integer through the profile reached by the "profile"
                // link.
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(it, "profile"), "welcomeActiveTab", Integer.valueOf(0), Integer.class);
            }
        });
    }

}

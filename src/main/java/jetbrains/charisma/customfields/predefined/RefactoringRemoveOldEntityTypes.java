/*
 * Deletes every stored IssuePriority and IssueState entity, one type after the other, then records
 * this refactoring as applied in the metadata.
 */
package jetbrains.charisma.customfields.predefined;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.refactoring.Refactoring;
import jetbrains.exodus.database.Entity;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveOldEntityTypes extends Refactoring {
    private static final String[] OLD_ENTITY_TYPES = {"IssuePriority", "IssueState"};
    public RefactoringRemoveOldEntityTypes() {
    }

    @Override
    public void apply(Entity metaData) {
        for(final String typeName : OLD_ENTITY_TYPES) {
          // No intermediate commit is made in apply, so the removals stay in the current session
          // together with the applied mark.
          for(final Entity entity : QueryOperations.queryGetAll(typeName)) {
            EntityOperations.remove(entity);
          }
        }

        ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), metaData);
    }
}

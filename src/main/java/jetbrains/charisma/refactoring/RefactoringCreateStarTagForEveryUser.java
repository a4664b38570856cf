/*
 * Gives a "Star" issue tag to users who lack one, in batches run through doUnit, and then records
 * this refactoring as applied on the metadata entity. Each batch is chosen by one query, and a
 * loop calls IssueTagImpl.getTag with the tag name and true for every chosen user.
 */
package jetbrains.charisma.refactoring;

import java.util.List;

import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.IssueTagImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateStarTagForEveryUser extends Refactoring {
  public void apply(final Entity metaDataEntity) {
    doUnit("Created Star tag for %d users", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // Candidates are all User entities minus the distinct owners of any IssueTag named "Star".
        // The permission filter runs before take, so a batch of count holds only users with
        // CREATE_WATCH_FOLDER on themselves.
        List<Entity> users = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.exclude(QueryOperations.queryGetAll("User"), QueryOperations.selectDistinct(QueryOperations.query(null, "IssueTag", new PropertyEqual("name", "Star")), "owner"))).where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return ((UserImpl) DnqUtils.getPersistentClassInstance(it, "User")).hasPermission(PermissionImpl.CREATE_WATCH_FOLDER.get(), it);
          }
        }), count)).toListSequence();
        for (Entity user : ListSequence.fromList(users)) {
          IssueTagImpl.getTag(user, "Star", true);
        }
        // The result is the number of users handled in this batch, never more than count.
        return QueryOperations.getSize(users);
      }
    });
    // update AppliedRefactoroings
    ApplicationMetaDataImpl applicationMetaData = (ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(metaDataEntity, "ApplicationMetaData");
    // Runs once doUnit has returned, after the batch work.
    applicationMetaData.saveAsAppliedRefactoring(this.getName(), metaDataEntity);
  }
}

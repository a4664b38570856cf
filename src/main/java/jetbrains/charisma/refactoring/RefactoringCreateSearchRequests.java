/*
 * Calls SearchRequestImpl.getSearchRequest for each user who does not yet own a SearchRequest, one
 * pack at a time through doUnit, then records the refactoring as applied.
 */
package jetbrains.charisma.refactoring;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringCreateSearchRequests extends Refactoring {
  private static final int PACK_SIZE = 100;

  @Override
  public void apply(Entity applicationMetaData) {
    doUnit("Inited %d SearchRequests", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packetSize) {
        // Picks users who are not among the distinct owners of existing SearchRequests. The result
        // is copied into a list so the loop and the count see one fixed set. If getSearchRequest
        // leaves a user owning a SearchRequest, that user drops out of the next pass, so no skip
        // offset is needed.
        Iterable<Entity> users = Sequence.fromIterable(QueryOperations.take(QueryOperations.exclude(QueryOperations.queryGetAll("User"), QueryOperations.selectDistinct(QueryOperations.queryGetAll("SearchRequest"), "owner")), packetSize)).toListSequence();
        for (Entity user : Sequence.fromIterable(users)) {
          SearchRequestImpl.getSearchRequest(user);
        }
        // 0 means no user without a SearchRequest was left in this pass.
        return QueryOperations.getSize(users);
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}

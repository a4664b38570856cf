/*
 * Re-creates each Issue's permittedGroup link as a one-to-many association from the group's
 * securedIssues to that issue, skipping issues without a group, then records the refactoring as
 * applied. Issues are read in pages of 100 through doUnit, and each callback call returns the
 * count used in the message.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.UndirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringConvertPermittedGroupDireced extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    // The wrapper lets the anonymous callback advance the offset across calls. Issues are neither
    // removed nor filtered out, so paging must skip the ones already handled.
    final Wrappers._int processed = new Wrappers._int(0);
    String message = "Fixed cardinality for %d issues";

    doUnit(message, new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer count) {
        // With processed at 200, this reads the 201st to 300th issues in query order.
        List<Entity> pack = Sequence.fromIterable(QueryOperations.take(QueryOperations.skip(QueryOperations.queryGetAll("Issue"), processed.value), 100)).toListSequence();
        for (Entity issue : pack) {
          Entity group = AssociationSemantics.getToOne(issue, "permittedGroup");
          if (!EntityOperations.equals(group, null)) {
            UndirectedAssociationSemantics.createOneToMany(group, "securedIssues", "permittedGroup", issue);
          }
        }
        int actualCount = QueryOperations.getSize(pack);
        processed.value += actualCount;
        return actualCount;
      }
    });

    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }
}

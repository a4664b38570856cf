/*
 * Deletes personal saved queries whose name and query text match three fixed pairs, skipping those
 * owned by the user whose login is "root". Each pair is handled by its own doUnit call, which
 * receives a "%d" message and a callback. The callback takes a batch size and returns how many
 * queries it removed. After all three pairs have run, the refactoring is recorded as applied on
 * the metadata entity.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringRemoveObsoleteSavedQueries extends Refactoring {
  @Override
  public void apply(Entity applicationMetaData) {
    // Each call matches the saved query name exactly and the query text through
    // SavedQueryImpl.whereQueryIs. Two different names share the text "by: me".
    removeQuery("assigned to me", "for: me");
    removeQuery("reported by me", "by: me");
    removeQuery("issues i've reported", "by: me");
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  private void removeQuery(final String savedQueryName, final String savedQueryValue) {
    // The callback receives a batch size `amount` and returns the number of entities it removed.
    // That number fills the %d in the message.
    doUnit("processed %d personal queries '" + savedQueryName + "'", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer amount) {
        // Takes at most amount+1 matches, drops the root-owned ones, then keeps at most amount of
        // them. For amount=10: 11 are fetched, 1 is owned by root, and the remaining 10 are kept.
        // "<no user>" is the default login passed to the getter. It is never equal to "root", so
        // such queries are removed.
        Iterable<Entity> savedQueries = Sequence.fromIterable(QueryOperations.take(Sequence.fromIterable(QueryOperations.take(SavedQueryImpl.whereQueryIs(QueryOperations.query(null, "SavedQuery", new PropertyEqual("name", savedQueryName)), savedQueryValue), amount + 1)).toListSequence().where(new IWhereFilter<Entity>() {
          public boolean accept(Entity it) {
            return notEquals(PrimitiveAssociationSemantics.get(AssociationSemantics.getToOne(AssociationSemantics.getToOne(it, "searchRequest"), "owner"), "login", String.class, "<no user>"), "root");
          }
        }), amount)).toListSequence();
        // Iterates over the list sequence built above and removes each saved query in turn.
        for (Entity savedQuery : Sequence.fromIterable(savedQueries)) {
          EntityOperations.remove(savedQuery);
        }
        // The size of the removed list. It is 0 when nothing matched.
        return QueryOperations.getSize(savedQueries);
      }
    });
  }

  /**
   * Null-aware inequality. Two nulls give false, while null against "root" gives true.
   */
  private static boolean notEquals(Object a, Object b) {
    return (a != null ? !a.equals(b) : a != b);
  }
}

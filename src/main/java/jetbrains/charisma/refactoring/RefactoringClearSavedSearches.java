/*
 * Strips leftover saved-search data. It drops savedRecentRequest links from AdminSearchRequest and
 * SearchRequest entities, deletes all AdminSearchRequest entities, and nulls five SearchRequest
 * properties, then records the refactoring as applied. Deletion and property clearing go through
 * doUnit. Its callback handles at most packetSize entities per call and returns how many it
 * handled, the value used for the %d in the message. Each callback re-runs its query from the
 * start instead of skipping, because entities already handled no longer match it.
 */
package jetbrains.charisma.refactoring;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;

import java.util.List;

import jetbrains.charisma.persistent.ApplicationMetaDataImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientEntityStore;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.IVisitor;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.UnaryNot;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class RefactoringClearSavedSearches extends Refactoring {
  private static final int PACK_SIZE = 100;

  @Override
  public void apply(Entity applicationMetaData) {
    // Runs before removeAdminSearchRequest, so the savedRecentRequest links of AdminSearchRequests
    // are dropped while those entities still exist.
    clearSavedRecentRequest();
    removeAdminSearchRequest();
    clearProperty("savedSearchExpanded");
    clearProperty("descriptionPreviewLength");
    clearProperty("descriptionSurroundLetters");
    clearProperty("turnOffHighlighting");
    clearProperty("openIssueInNewWindow");
    ((ApplicationMetaDataImpl) DnqUtils.getPersistentClassInstance(applicationMetaData, "ApplicationMetaData")).saveAsAppliedRefactoring(getName(), applicationMetaData);
  }

  private void removeAdminSearchRequest() {
    doUnit("Removed %d AdminSearchRequests", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packetSize) {
        Iterable<Entity> adminSearchRequests = QueryOperations.queryGetAll("AdminSearchRequest");
        // The pack is copied into a list first, so the set being deleted stays fixed while
        // entities are removed from under the query.
        List<Entity> requests = Sequence.fromIterable(QueryOperations.take(adminSearchRequests, packetSize)).toListSequence();
        for (Entity request : ListSequence.fromList(requests)) {
          ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteEntityRefactoring(request);
        }
        // This is the number deleted in this call; 0 means no AdminSearchRequest was left.
        return QueryOperations.getSize(requests);
      }
    });
  }

  private void clearSavedRecentRequest() {
    // Only requests that still have a savedRecentRequest link are visited, for both entity types
    // below.
    Sequence.fromIterable(QueryOperations.query(null, "AdminSearchRequest", new UnaryNot(new LinkEqual("savedRecentRequest", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "savedRecentRequest");
      }
    });
    Sequence.fromIterable(QueryOperations.query(null, "SearchRequest", new UnaryNot(new LinkEqual("savedRecentRequest", null)))).visitAll(new IVisitor<Entity>() {
      public void visit(Entity it) {
        ((TransientEntityStore) ServiceLocator.getBean("transientEntityStore")).deleteLinksRefactoring(it, "savedRecentRequest");
      }
    });
  }

  private void clearProperty(final String propertyName) {
    doUnit("Property " + propertyName + " cleared in %d searchRequests", new _FunctionTypes._return_P1_E0<Integer, Integer>() {
      public Integer invoke(Integer packetSize) {
        // Only requests whose property is still non-null match, so each pass picks up the next
        // requests that remain to be cleared.
        Iterable<Entity> r = QueryOperations.query("SearchRequest", new UnaryNot(new PropertyEqual(propertyName, null)));
        List<Entity> requests = Sequence.fromIterable(QueryOperations.take(r, packetSize)).toListSequence();
        for (Entity request : ListSequence.fromList(requests)) {
          PrimitiveAssociationSemantics.set(request, propertyName, null);
        }
        return QueryOperations.getSize(requests);
      }
    });
  }
}

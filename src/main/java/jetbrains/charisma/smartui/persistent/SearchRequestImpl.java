/*
 * Backs "SearchRequest" entities, which carry an owner, a page size, property visibility, saved
 * queries and recent queries. getSearchRequest picks one request per owner. A registered user gets
 * the stored request, created on first use. A guest who is the current resident gets a temporary
 * one kept in the session, and any other guest gets a fresh temporary one on every call. search
 * builds FilterData and records qualifying queries through RecentQueryCache; save creates a saved
 * query and pins it for the owner.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.DirectedAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.BasePersistentClassImpl;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.smartui.filter.FilterData;
import jetbrains.charisma.smartui.watchFolder.SavedQueryImpl;
import jetbrains.charisma.smartui.watchFolder.WatchFolderImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.teamsys.dnq.runtime.queries.LinkEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;

public class SearchRequestImpl extends BasePersistentClassImpl {

  private static String __ENTITY_TYPE__ = "SearchRequest";

  public void run() {
    DnqUtils.setPersistentClassInstance(__ENTITY_TYPE__, this);
  }

  /**
   * Sets the owner, 25 results per page and a one-to-one PropertyVisibility. With trans, that
   * visibility entity is also marked temporary, matching the temporary requests that
   * getSearchRequest builds.
   */
  protected Entity _constructor(Entity owner, boolean trans, String _entityType_) {
    Entity entity = super._constructor(_entityType_);
    DirectedAssociationSemantics.setToOne(entity, "owner", owner);
    PrimitiveAssociationSemantics.set(entity, "resultsPerPage", 25, Integer.class);
    Entity propertyVisibility;
    if (trans) {
      Entity visibility = PropertyVisibilityImpl.constructor();
      visibility.markAsTemporary();
      propertyVisibility = visibility;
    } else {
      propertyVisibility = PropertyVisibilityImpl.constructor();
    }
    AggregationAssociationSemantics.setOneToOne(entity, "propertyVisibility", "searchRequest", propertyVisibility);
    return entity;
  }

  public Entity getDetailLevel(Entity _this_) {
    // Falls back to DetailLevelImpl.PROPERTIES when no detailLevel link is set.
    return !(EntityOperations.equals(AssociationSemantics.getToOne(_this_, "detailLevel"), null)) ? AssociationSemantics.getToOne(_this_, "detailLevel") : DetailLevelImpl.PROPERTIES.get();
  }

  public FilterData search(Entity project, String query, Entity _this_) {
    // FilterData gets the trimmed query, the owner and the stored page size, while addQuery
    // receives the raw string and trims it itself.
    FilterData filterData = new FilterData(project, StringUtils.trim(query), AssociationSemantics.getToOne(_this_, "owner"), (Integer) PrimitiveAssociationSemantics.get(_this_, "resultsPerPage", Integer.class, null));
    // Only queries that parse without errors and whose filter counts as a complex request enter
    // the recent history.
    if (Sequence.fromIterable(filterData.getParseErrors()).isEmpty() && filterData.getFilter().isComplexRequest()) {
      RecentQueryCache.addQuery(_this_, query);
    }
    return filterData;
  }

  public Entity save(String name, Entity project, String query, Entity _this_) {
    // The saved query is aggregated under this request, then pinned for the request's owner
    // through the WatchFolder behaviour.
    Entity savedQuery = SavedQueryImpl.constructor(name, project, query);
    AggregationAssociationSemantics.createOneToMany(_this_, "savedQueries", "searchRequest", savedQuery);
    ((WatchFolderImpl)DnqUtils.getPersistentClassInstance(savedQuery, "WatchFolder")).setPinned(AssociationSemantics.getToOne(_this_, "owner"), true, savedQuery);
    return savedQuery;
  }

  private static Entity constructor(Entity owner, boolean trans) {
    return ((SearchRequestImpl)DnqUtils.getPersistentClassInstance(null, __ENTITY_TYPE__))._constructor(owner, trans, __ENTITY_TYPE__);
  }

  public static Entity getSearchRequest(Entity owner) {
    Entity result;
    if (((UserImpl)DnqUtils.getPersistentClassInstance(owner, "User")).isGuest(owner)) {
      // A guest owner other than the current resident gets a throwaway temporary request on each
      // call, never stored in the session.
      if (!(EntityOperations.equals(CurrentUserResidence.getResident(), owner))) {
        Entity request = SearchRequestImpl.constructor(owner, true);
        request.markAsTemporary();
        result = request;
      } else {
        // The current guest's request is cached in the session under "guestSearchRequest" and
        // created on the first call that finds none.
        result = DnqUtils.cast(BaseApplication.getSessionField("guestSearchRequest", true), "SearchRequest");
        if (EntityOperations.equals(result, null)) {
          Entity request = SearchRequestImpl.constructor(owner, true);
          request.markAsTemporary();
          result = request;
          BaseApplication.setSessionField("guestSearchRequest", result, true);
        }
      }
    } else {
      // Registered owners get the first SearchRequest whose owner link equals them; one is created
      // as a non-temporary entity when none exists.
      result = QueryOperations.getFirst(QueryOperations.<Entity>query((Iterable<Entity>) null, "SearchRequest", new LinkEqual("owner", owner)));
      if (EntityOperations.equals(result, null)) {
        result = SearchRequestImpl.constructor(owner, false);
      }
    }
    return result;
  }
}

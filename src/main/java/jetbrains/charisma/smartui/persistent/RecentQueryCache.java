/*
 * Keeps recently run search strings for a search request in two places: the user session, and
 * Query entities aggregated under the request's recentQueries link. get builds the cache once per
 * session from the stored entities. addQuery trims a string and updates the in-memory list under
 * the write lock; for non-guest users it also hands a transactional job to a shared processor,
 * which reuses or creates a Query entity. getRecentQueries copies the list under the read lock.
 * getSuggests turns that copy into suggestion items filtered by the text before the caret.
 */
package jetbrains.charisma.smartui.persistent;

import com.jetbrains.teamsys.dnq.association.AggregationAssociationSemantics;
import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.charisma.persistent.TransactionalImpersonatingJob;
import jetbrains.charisma.smartui.suggest.Suggestion;
import jetbrains.charisma.smartui.suggest.SuggestionType;
import jetbrains.exodus.core.dataStructures.Priority;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.async.EntityStoreSharedAsyncProcessor;
import jetbrains.mps.baseLanguage.closures.runtime._FunctionTypes;
import jetbrains.mps.internal.collections.runtime.ISelector;
import jetbrains.mps.internal.collections.runtime.IWhereFilter;
import jetbrains.mps.internal.collections.runtime.ListSequence;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.internal.collections.runtime.SetSequence;
import jetbrains.mps.parser.runtime.base.SuggestItem;
import jetbrains.mps.parser.runtime.base.SuggestItemImpl;
import jetbrains.mps.parser.runtime.base.SuggestItemSeparator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.SortByProperty;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;

public class RecentQueryCache implements Serializable {

  /**
   * Caps the in-memory list at this many strings. updateDB counts positions from it, keeping nine
   * stored queries plus the one it reuses or creates.
   */
  public static final int NUMBER_OF_SAVED_QUERIES = 10;
  /**
   * Shared one-element header that getSuggests puts in front of the items only when at least one
   * recent query matches.
   */
  private static final Iterable<SuggestItem> SEPARATOR = Sequence.<SuggestItem>singleton(new SuggestItemSeparator("Recent Searches"));
  protected static Log log = LogFactory.getLog(RecentQueryCache.class);
  /**
   * Oldest entry sits at index 0 and newest at the end, because updateMemory appends and trims
   * from the front; reads and writes go through rwl.
   */
  private List<String> recentQueries = ListSequence.<String>fromList(new ArrayList<String>());
  private ReentrantReadWriteLock rwl = new ReentrantReadWriteLock();
  private Lock readLock = rwl.readLock();
  private Lock writeLock = rwl.writeLock();
  /**
   * The entity the stored Query entities hang from; updateDB reads and changes its recentQueries
   * link.
   */
  private Entity searchRequest;

  private RecentQueryCache(Entity searchRequest) {
    this.searchRequest = searchRequest;
    Set<String> unqueQueries = SetSequence.fromSet(new HashSet<String>());
    // Loads stored queries sorted on date with the ascending flag, skips empty strings, and keeps
    // only the first of any case-insensitive duplicates, so "Bug" followed by "bug" yields just
    // "Bug". No cap is applied here.
    for (Entity query : Sequence.<Entity>fromIterable(((Iterable<Entity>) QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Query", (Iterable<Entity>) AssociationSemantics.getToMany(this.searchRequest, "recentQueries")), "Query", new SortByProperty(null, "date", true))))) {
      if (StringUtils.isNotEmpty((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null)) && !(SetSequence.fromSet(unqueQueries).contains(((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null)).toLowerCase()))) {
        ListSequence.fromList(recentQueries).addElement((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null));
        SetSequence.fromSet(unqueQueries).addElement(((String) PrimitiveAssociationSemantics.get(query, "query", String.class, null)).toLowerCase());
      }
    }
  }

  /**
   * Removing every case-insensitive match before appending moves a repeated query to the newest
   * end instead of duplicating it. With ten entries, adding "BUG" while "bug" is present keeps
   * ten; adding a new string makes eleven, and the loop drops index 0.
   */
  private void updateMemory(final String query) {
    writeLock.lock();
    try {
      ListSequence.fromList(recentQueries).removeWhere(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it.equalsIgnoreCase(query);
        }
      });
      ListSequence.fromList(recentQueries).addElement(query);
      while (ListSequence.fromList(recentQueries).count() > NUMBER_OF_SAVED_QUERIES) {
        ListSequence.fromList(recentQueries).removeElementAt(0);
      }
    } finally {
      writeLock.unlock();
    }
  }

  private void updateDB(final String query) {

    // Hands the database work to the shared async processor at below-normal priority as a
    // transactional impersonating job, rather than doing it inline in addQuery.
    TransactionalImpersonatingJob.<Object>execute(EntityStoreSharedAsyncProcessor.getInstance(), Priority.below_normal, new _FunctionTypes._void_P0_E0() {
      public void invoke() {
        try {
          // If a stored Query matches through PropertyEqual, only its text is rewritten (when
          // notEqual says it differs) and its date is touched, with no pruning.
          Entity recentQuery = QueryOperations.getFirst(QueryOperations.<Entity>query(new StaticTypedIterableDecorator("Query", (Iterable<Entity>) AssociationSemantics.getToMany(RecentQueryCache.this.searchRequest, "recentQueries")), "Query", new PropertyEqual("query", query)));
          if (!(EntityOperations.equals(recentQuery, null))) {
            if (notEqual(PrimitiveAssociationSemantics.get(recentQuery, "query", String.class, null), query)) {
              PrimitiveAssociationSemantics.set(recentQuery, "query", query, String.class);
            }
          } else {
            // Copies the link into a list sorted on date with the descending flag;
            // clearObsoleteQueries and clearDuplicatedQueries count positions in this order.
            Iterable<Entity> queries = ListSequence.fromListWithValues(new ArrayList<Entity>(), new StaticTypedIterableDecorator("Query", (Iterable<Entity>) AssociationSemantics.getToMany(RecentQueryCache.this.searchRequest, "recentQueries")));
            queries = QueryOperations.query(queries, "Query", new SortByProperty(null, "date", false));
            // Pruning obsolete entries first yields an entity beyond the first nine, which is
            // reused for the new text. A new Query is created and aggregated only when there is
            // none.
            recentQuery = RecentQueryCache.this.clearObsoleteQueries(queries);
            RecentQueryCache.this.clearDuplicatedQueries(queries);
            if (!(EntityOperations.equals(recentQuery, null))) {
              PrimitiveAssociationSemantics.set(recentQuery, "query", query, String.class);
            } else {
              recentQuery = QueryImpl.constructor(query);
              AggregationAssociationSemantics.createOneToMany(RecentQueryCache.this.searchRequest, "recentQueries", "searchRequest", recentQuery);
            }
          }
          ((QueryImpl) DnqUtils.getPersistentClassInstance(recentQuery, "Query")).touch(recentQuery);
        } catch (IllegalStateException ex) {
          // An IllegalStateException from the job is logged at warn level and not rethrown; the
          // in-memory list was already updated before the job was handed off.
          if (log.isWarnEnabled()) {
                log.warn("Diagnostics for JT-12803", ex);
          }
        }
      }
    });
  }

  /**
   * @return one "saveable" Query entity
   */
  private Entity clearObsoleteQueries(Iterable<Entity> queries) {
    Entity recentQuery = null;
    // Skips the first NUMBER_OF_SAVED_QUERIES - 1 entries, keeps and returns the first remaining
    // one, and detaches the rest. With twelve stored, entry 10 is returned and entries 11 and 12
    // are removed; with nine or fewer, it returns null.
    for (Entity obsolete : Sequence.<Entity>fromIterable(((Iterable<Entity>) QueryOperations.skip(queries, NUMBER_OF_SAVED_QUERIES - 1)))) {
      if (EntityOperations.equals(recentQuery, null)) {
        recentQuery = obsolete;
        continue;
      }
      AggregationAssociationSemantics.removeOneToMany(searchRequest, "recentQueries", "searchRequest", obsolete);
    }
    return recentQuery;
  }

  private void clearDuplicatedQueries(Iterable<Entity> queries) {
    Set<String> uniqueQueries = SetSequence.fromSet(new HashSet<String>());
    // Looks only at the first nine entries, so the entity returned by clearObsoleteQueries is
    // untouched. Among them, empty texts and later case-insensitive repeats of an earlier text are
    // detached.
    for (Entity unique : Sequence.fromIterable(QueryOperations.<Entity>take(queries, NUMBER_OF_SAVED_QUERIES - 1))) {
      if (!(EntityOperations.equals(unique, null))) {
        String q = (String) PrimitiveAssociationSemantics.get(unique, "query", String.class, null);
        if (StringUtils.isEmpty(q) || SetSequence.fromSet(uniqueQueries).contains(q.toLowerCase())) {
          AggregationAssociationSemantics.removeOneToMany(searchRequest, "recentQueries", "searchRequest", unique);
        } else {
          SetSequence.fromSet(uniqueQueries).addElement(q.toLowerCase());
        }
      }
    }
  }

  private static RecentQueryCache get(Entity searchRequest) {
    // A still-new entity yields null, which addQuery treats as "do nothing" and getRecentQueries
    // as "no history".
    if (EntityOperations.isNew(searchRequest)) {
      return null;
    }
    // The session holds a single cache, so once built it is returned whatever searchRequest later
    // calls pass.
    RecentQueryCache cache = (RecentQueryCache) BaseApplication.getSessionField("recentQueryCache", true);
    if (cache == null) {
      cache = new RecentQueryCache(searchRequest);
      BaseApplication.setSessionField("recentQueryCache", cache, true);
    }
    return cache;
  }

  /**
   * @param query Trimmed, then saved to memory if not empty.
   * Also saved to db if not empty and the current user is not a guest.
   */
  public static void addQuery(Entity searchRequest, String query) {
    RecentQueryCache recentQueryCache = get(searchRequest);
    if (recentQueryCache == null) {
      return;
    }
    query = StringUtils.trim(query);
    if (StringUtils.isNotEmpty(query)) {
      recentQueryCache.updateMemory(query);
      // Guests keep only the in-memory history; the database is written for other users.
      if (!((UserImpl)DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).isGuest(CurrentUserResidence.getResident())) {
        recentQueryCache.updateDB(query);
      }
    }
  }

  public static Iterable<String> getRecentQueries(Entity searchRequest, boolean sortAsc) {
    RecentQueryCache recentQueryCache = get(searchRequest);
    if (recentQueryCache == null) {
      return Sequence.fromIterable(Collections.<String>emptyList());
    }
    List<String> result = null;
    try {
      recentQueryCache.readLock.lock();
      // The copy is taken under the read lock, so the caller can iterate or reverse it while
      // updateMemory changes the original list.
      result = ListSequence.<String>fromListWithValues(new ArrayList<String>(), recentQueryCache.recentQueries);
    } finally {
      recentQueryCache.readLock.unlock();
    }
    // The list is oldest first, so sortAsc=false returns newest first.
    if (!(sortAsc)) {
      Collections.reverse(result);
    }
    return result;
  }

  public static Iterable<SuggestItem> getSuggests(Entity searchRequest, final String query, final int caret) {
    Iterable<String> recentQueries = RecentQueryCache.getRecentQueries(searchRequest, true);
    // Filters on the part of query before the caret. StringUtils.substring clamps a caret past the
    // end and returns null for a null query, and a null query leaves the list unfiltered.
    if (StringUtils.isNotEmpty(StringUtils.substring(query, 0, caret))) {
      recentQueries = Sequence.fromIterable(recentQueries).where(new IWhereFilter<String>() {
        public boolean accept(String it) {
          return it.toLowerCase().contains(StringUtils.substring(query, 0, caret).toLowerCase());
        }
      });
    }
    Iterable<SuggestItem> recentSuggestions = Sequence.fromIterable(recentQueries).<SuggestItem>select(new ISelector<String, SuggestItem>() {
      public SuggestItem select(String it) {
        int completionEnd = StringUtils.isNotEmpty(query) ? query.length() : 0;
        // The highlight spans caret characters from the first case-insensitive occurrence of that
        // prefix. For query "bug" with caret 2, entry "Open bugs" gives matchStart 5 and a range
        // of 5 to 7; completion covers 0 to the query length.
        int matchStart = StringUtils.isNotEmpty(query) ? (it.toLowerCase().indexOf(StringUtils.substring(query, 0, caret).toLowerCase())) : 0;
        SuggestItemImpl suggestion = new Suggestion(it, "&nbsp;", 0, completionEnd, matchStart, matchStart + caret, SuggestionType.CATEGORY_VALUE);
        suggestion.setHtmlDescription(true);
        return suggestion;
      }
    });
    // Checks the filtered sequence, so the header appears only when at least one entry survived
    // the filter.
    if (Sequence.fromIterable(recentQueries).isNotEmpty()) {
      recentSuggestions = Sequence.fromIterable(SEPARATOR).concat(Sequence.fromIterable(recentSuggestions));
    }
    return recentSuggestions;
  }


  /**
   * Null-safe inequality: two nulls count as equal, and null versus a string counts as different.
   */
  private static boolean notEqual(Object e1, Object e2) {
    return (e1 != null ? !e1.equals(e2) : e1 != e2);
  }
}

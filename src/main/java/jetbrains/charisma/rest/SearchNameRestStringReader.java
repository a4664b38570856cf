/*
 * Converts a path parameter into one of the current resident's saved queries, registered under the
 * name searchName. It joins the open transient session, or opens and finishes its own. The lookup
 * goes from the resident's search request through its savedQueries link and keeps the first entry
 * whose name equals the text. A miss throws RESTNotFoundException quoting the name.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;

import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.smartui.persistent.SearchRequestImpl;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.queries.StaticTypedIterableDecorator;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns a name into one of the current user's saved searches; an unknown name answers 404.
 */
public class SearchNameRestStringReader extends TransformerStringReader {

  public SearchNameRestStringReader() {
    super("searchName");
  }

  @Override
  public Entity fromString(String str) {
    // true when no session was open before, so this method owns tx and must end it.
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      // Only the resident's own savedQueries are searched; if several share the name, getFirst
      // returns just one of them.
      Entity savedQuery = QueryOperations.getFirst(QueryOperations.query(new StaticTypedIterableDecorator("SavedQuery", AssociationSemantics.getToMany(SearchRequestImpl.getSearchRequest(CurrentUserResidence.getResident()), "savedQueries")), "SavedQuery", new PropertyEqual("name", str)));
      if (EntityOperations.equals(savedQuery, null)) {
        throw new RESTNotFoundException("Search request [" + str + "] not found.");
      }
      return savedQuery;
    } catch (Throwable t) {
      // Only a session this call opened is aborted on failure, including the 404, and the
      // exception is then rethrown unchecked.
      if (txIsOpen) {
        TransientStoreUtil.abort(t, tx);
      }
      if (t instanceof RuntimeException) {
        throw (RuntimeException) t;
      } else {
        throw new RuntimeException(t);
      }
    } finally {
      if (txIsOpen) {
        TransientStoreUtil.commit(tx);
      }
    }
  }
}

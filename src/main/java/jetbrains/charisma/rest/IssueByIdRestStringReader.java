/*
 * Converts a path parameter into an issue entity, registered under the name issueById. It works
 * inside a transient session, opening its own when none is open and otherwise joining the current
 * one. IssueImpl.fromId does the lookup, and a null result becomes RESTNotFoundException.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns an issue id such as "ABC-12" into the issue; an unknown id answers 404.
 */
public class IssueByIdRestStringReader extends TransformerStringReader {

  public IssueByIdRestStringReader() {
    super("issueById");
  }

  @Override
  public Entity fromString(String str) {
    // true when no session was open before, so this method owns tx and must end it.
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      Entity issue = IssueImpl.fromId(str);
      if (EntityOperations.equals(issue, null)) {
        throw new RESTNotFoundException("Issue not found.");
      }
      return issue;
    } catch (Throwable t) {
      // Only a session this call opened is aborted on failure, including the 404; a joined session
      // is left to its owner.
      if (txIsOpen) {
        TransientStoreUtil.abort(t, tx);
      }
      // Checked exceptions are wrapped so the method keeps its unchecked signature.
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

/*
 * Resolves a path string to an IssueComment entity under the reader name "commentByid" and fails
 * with a not-found error when the lookup yields null.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;


import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

/**
 * Turns a comment id (as Comment gives it) into the comment; an unknown one answers 404.
 */
public class CommentByIdRestStringReader extends TransformerStringReader {

  public CommentByIdRestStringReader() {
    super("commentByid");
  }

  @Override
  public Entity fromString(String str) {
    // Records whether this call owns the session: it is true only when no session was current, and
    // only then are abort and commit run on the session begun here.
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      Entity comment = EntityIdUtil.find(str, "IssueComment");
      if (EntityOperations.equals(comment, null)) {
        throw new RESTNotFoundException("Comment not found.");
      }
      return comment;
    } catch (Throwable t) {
      if (txIsOpen) {
        TransientStoreUtil.abort(t, tx);
      }
      // Unchecked errors, including the not-found one, pass through unchanged; any other throwable
      // is wrapped in a RuntimeException.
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

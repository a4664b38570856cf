/*
 * Resolves a path string to an IssueAttachment entity for the REST layer, registered under the
 * reader name passed to the superclass; a string that finds nothing fails with a not-found error.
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
 * Turns an attachment id (as IssueAttachment gives it) into the attachment; an unknown one answers 404.
 */
public class AttachmentByIdRestStringReader extends TransformerStringReader {

  public AttachmentByIdRestStringReader() {
    super("attachmentById");
  }

  @Override
  public Entity fromString(String str) {
    // True only when no session was current on entry; only then does this method abort or commit
    // the session it begins, so an outer session is left to its caller.
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      Entity attachment = EntityIdUtil.find(str, "IssueAttachment");
      if (EntityOperations.equals(attachment, null)) {
        throw new RESTNotFoundException("Attachment not found.");
      }
      return attachment;
    } catch (Throwable t) {
      if (txIsOpen) {
        TransientStoreUtil.abort(t, tx);
      }
      // RESTNotFoundException must be unchecked, since fromString declares no checked exceptions,
      // so it is rethrown here unchanged; checked throwables are wrapped.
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

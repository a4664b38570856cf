/*
 * Resolves a REST string parameter, registered as "projectById", to a project entity via
 * ProjectImpl.findProject. It uses the same owned-session handling as
 * ProjectByIdForIssuesRestStringReader but has no null check.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectByIdRestStringReader extends TransformerStringReader {

  public ProjectByIdRestStringReader() {
    super("projectById");
  }

  @Override
  public Entity fromString(String str) {
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      // A null result from findProject is returned to the caller as is rather than turned into a
      // not-found error.
      return ProjectImpl.findProject(str);
    } catch (Throwable t) {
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

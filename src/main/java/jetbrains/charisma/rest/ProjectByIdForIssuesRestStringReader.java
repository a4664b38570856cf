/*
 * Resolves a REST string parameter, registered as "projectByIdForIssues", to a project entity via
 * ProjectImpl.findProject. It fails with RESTNotFoundException when no project is found.
 */
package jetbrains.charisma.rest;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import jetbrains.charisma.persistent.ProjectImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.rpc.rest.runtime.RESTNotFoundException;
import jetbrains.mps.webr.rpc.rest.runtime.TransformerStringReader;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

public class ProjectByIdForIssuesRestStringReader extends TransformerStringReader {

  public ProjectByIdForIssuesRestStringReader() {
    super("projectByIdForIssues");
  }

  @Override
  public Entity fromString(String str) {
    // True when no transient session is current; only then does this call own the session it
    // begins, aborting it on failure and committing it in finally.
    boolean txIsOpen = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession tx = DnqUtils.beginTransientSession("fromString_0");
    try {
      Entity project = ProjectImpl.findProject(str);
      if (EntityOperations.equals(project, null)) {
        throw new RESTNotFoundException("Project not found.");
      }
      return project;
    } catch (Throwable t) {
      if (txIsOpen) {
        TransientStoreUtil.abort(t, tx);
      }
      // A not-found exception thrown above also lands here and is rethrown unchanged if it is a
      // RuntimeException; other throwables are wrapped.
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

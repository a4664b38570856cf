/*
 * Serves one workflow as a downloadable zip archive. The factory creates a fresh Action per
 * request, carrying the raw "fileName" id parameter. doEnterAction strips a trailing ".zip" from
 * that name, looks the workflow up, checks read access and zips it into a temporary file, all
 * inside a transient store session. It returns a ResponseAction that streams the file to the HTTP
 * response later and then deletes it, so the temp file outlives the session and belongs to the
 * returned response.
 */
package jetbrains.youtrack.workflow.ui.admin;

import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.persistence.security.OperationImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.baseLanguage.closures.runtime.Wrappers;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;
import jetbrains.youtrack.workflow.persistent.WorkflowImpl;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.runtime.response.ResponseAction;

public class WorkflowDistributive_DispatchAction extends ActionFactory {


  public WorkflowDistributive_DispatchAction() {
    super("WorkflowDistributive");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {

    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The id parameter is registered under "fileName", the same key doEnterAction later reads
      // from the action parameters.
      this.setIdParameter(new IdParameter("fileName", idParameter));
    }

    protected String[] getActionParameterNames() {
      return new String[]{"fileName"};
    }

    protected ResponseAction doEnterAction() {
      // Only a session opened here is aborted or committed below; if the caller already has one,
      // this method joins it and leaves its outcome to that caller.
      final boolean ownsSession = DnqUtils.getCurrentTransientSession() == null;
      final TransientStoreSession transientSession = DnqUtils.beginTransientSession("doEnterAction_0");
      try {
        // The parameter is converted to a String by the type convert manager, and null or "" gives
        // a not-found response before any lookup.
        if (StringUtils.isEmpty((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("fileName"), String.class.getName()))) {
          return ResponseFactory.getInstance().getNotFoundResponse("Workflow package file name is empty");
        }
        final String ext = ".zip";
        Wrappers._T<String> workflowName = new Wrappers._T<String>((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("fileName"), String.class.getName()));
        // The suffix test ignores case, so "Flow.ZIP" becomes "Flow" while "Flow.zip.bak" stays
        // whole; only one suffix is removed, so "a.zip.zip" becomes "a.zip".
        if (workflowName.value.toLowerCase().endsWith(ext.toLowerCase())) {
          workflowName.value = StringUtils.substring(workflowName.value, 0, workflowName.value.length() - ext.length());
        }
        Entity w = WorkflowImpl.find(workflowName.value);
        if (EntityOperations.equals(w, null)) {
          return ResponseFactory.getInstance().getNotFoundResponse("Workflow is not found [" + workflowName.value + "]");
        }
        // Read permission is checked before any file is created, so a denied user gets a forbidden
        // response and leaves nothing on disk.
        if (!((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).isAccessible(OperationImpl.READ.get(), w)) {
          return ResponseFactory.getInstance().getForbiddenResponse("Workflow access denied.");
        }

        final Wrappers._T<File> file = new Wrappers._T<File>();
        try {
          file.value = File.createTempFile("workflow", ".zip");
          ((WorkflowImpl) DnqUtils.getPersistentClassInstance(w, "Workflow")).zip(file.value, w);
        } catch (Throwable t) {
          // If createTempFile itself threw, the holder is still null and nothing is deleted;
          // otherwise the partial file is removed now or at JVM exit.
          if (file.value != null && !file.value.delete()) {
            file.value.deleteOnExit();
          }
          throw t instanceof RuntimeException ? (RuntimeException) t : new RuntimeException(t);
        }
        // The returned action runs after this method has returned, which is why the name and file
        // are held in wrapper objects the anonymous class can read.
        return new ResponseAction() {
          public void doAction(HttpServletResponse response) throws IOException {
            // The download name is the stripped workflow name plus a lower-case ".zip", so a
            // request for "Flow.ZIP" downloads as "Flow.zip".
            response.setHeader("Content-Disposition", "attachment;filename=\"" + workflowName.value + ".zip" + "\"");
            response.setContentLength((int) file.value.length());
            response.setContentType("application/zip");
            try {
              FileInputStream in = new FileInputStream(file.value);
              try {
                IOUtils.copy(in, response.getOutputStream());
              } finally {
                in.close();
              }
            } finally {
              // Deletion runs even when copying to the response fails, so each streamed temp file
              // is removed or scheduled for removal at exit.
              if (file.value != null && !file.value.delete()) {
                file.value.deleteOnExit();
              }
            }
          }
        };


      } catch (Throwable t) {
        // Any failure aborts an owned session and is rethrown as a RuntimeException; the finally
        // block commits an owned session when the method returns normally, including the not-found
        // and forbidden responses.
        if (ownsSession) {
          TransientStoreUtil.abort(t, transientSession);
        }
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      } finally {
        if (ownsSession) {
          TransientStoreUtil.commit(transientSession);
        }
      }
    }
  }

}

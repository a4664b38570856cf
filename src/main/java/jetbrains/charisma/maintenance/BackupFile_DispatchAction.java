/*
 * Serves a single backup file for download through the "BackupFile" dispatch action. createAction
 * builds an Action whose fileName id parameter holds the requested name. doEnterAction runs inside
 * a transient session, which it begins itself only when none exists. It checks the name, resolves
 * it inside the configured backup location, and confirms that the current user has the ADMIN_APP
 * permission and that the file is a readable regular file. Each failed check returns a not-found
 * or forbidden response. Success returns a ResponseAction that streams the file when the response
 * is written.
 */
package jetbrains.charisma.maintenance;

import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;

import javax.servlet.ServletContext;
import javax.servlet.http.HttpServletResponse;

import jetbrains.charisma.installation.SystemPropertyResolver;
import jetbrains.charisma.main.CurrentUserResidence;
import jetbrains.charisma.persistence.security.PermissionImpl;
import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class BackupFile_DispatchAction extends ActionFactory {
  public BackupFile_DispatchAction() {
    super("BackupFile");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      // The raw request value is stored under "fileName", the only name getActionParameterNames
      // declares, and doEnterAction reads it back from the action parameters.
      this.setIdParameter(new IdParameter("fileName", idParameter));
    }

    protected String[] getActionParameterNames() {
      return new String[]{
        "fileName"};
    }

    protected ResponseAction doEnterAction() {
      // Only a session started by this call is aborted on error and committed in finally. An
      // enclosing session is left for its owner to finish.
      boolean newTransaction = DnqUtils.getCurrentTransientSession() == null;
      TransientStoreSession transientSession = DnqUtils.beginTransientSession("doEnterAction_0");
      try {
        // Each read of the name goes through typeConvertManager's fromString as a String. A null
        // or empty result gets a 404 response.
        if (StringUtils.isEmpty(((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) this.getActionParameters().get("fileName")), String.class.getName())))) {
          return ResponseFactory.getInstance().getNotFoundResponse("Backup file name is empty");
        }
        // Rejecting '/' and '\\' keeps the name from naming a path. For example, "sub/backup.zip"
        // gets a 403 response before any File is built from it.
        if (((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) this.getActionParameters().get("fileName")), String.class.getName())).indexOf('/') >= 0 || ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) this.getActionParameters().get("fileName")), String.class.getName())).indexOf('\\') >= 0) {
          return ResponseFactory.getInstance().getForbiddenResponse("Slashes and backslashes are not allowed in fileName");
        }
        // The backup directory is the databaseBackupConfig entity's backupLocation, with system
        // properties resolved by SystemPropertyResolver.
        final File backupDir = new File(SystemPropertyResolver.resolve((String) PrimitiveAssociationSemantics.get(((Entity) ServiceLocator.getBean("databaseBackupConfig")), "backupLocation", String.class, null)));
        final File file = new File(backupDir, ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) this.getActionParameters().get("fileName")), String.class.getName())));
        // This check comes before isFile and canRead, so a user without ADMIN_APP gets the same
        // 403 response whether or not the file exists.
        if (!(((UserImpl) DnqUtils.getPersistentClassInstance(CurrentUserResidence.getResident(), "User")).hasPermission(PermissionImpl.ADMIN_APP.get(), CurrentUserResidence.getResident()))) {
          return ResponseFactory.getInstance().getForbiddenResponse("You have no access to backups");
        }
        // Missing paths and directories both fail isFile and get a 404 response that echoes the
        // requested name.
        if (!(file.isFile())) {
          return ResponseFactory.getInstance().getNotFoundResponse("There is no backup named [" + ((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString(((String) this.getActionParameters().get("fileName")), String.class.getName())) + "]");
        }
        if (!(file.canRead())) {
          return ResponseFactory.getInstance().getForbiddenResponse("Application can't read backup file");
        }
        // Nothing is read here. The returned callback sets Content-Length from the file length and
        // sets a content type only when the servlet context knows one for the path. It then copies
        // the file to the output stream, and try-with-resources closes the input stream.
        return new ResponseAction() {
          public void doAction(HttpServletResponse response) throws IOException {
            response.setHeader("Content-Length", String.valueOf(file.length()));
            ServletContext servletContext = BaseApplication.getServlet().getServletContext();
            String mimeType = servletContext.getMimeType(file.getAbsolutePath());
            if (StringUtils.isNotEmpty(mimeType)) {
              response.setContentType(mimeType);
            }
            try (FileInputStream inputStream = new FileInputStream(file)) {
              IOUtils.copyLarge(inputStream, response.getOutputStream());
            }
          }
        };
      } catch (Throwable ex) {
        if (newTransaction) {
          TransientStoreUtil.abort(ex, transientSession);
        }
        if (ex instanceof RuntimeException) {
          throw (RuntimeException) ex;
        }
        throw new RuntimeException(ex);
      } finally {
        if (newTransaction) {
          TransientStoreUtil.commit(transientSession);
        }
      }
    }
  }
}

package jetbrains.mps.webr.runtime.templateComponent;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;

/**
 * An action that answers its URL with one response (a file, a redirect, text ...). When it needs a
 * real user (requiresBasicAuth) it answers 401 with a Basic challenge, so the browser asks for the
 * credentials that the security processor then logs in with.
 */
public abstract class SimpleActionController extends ActionController {
  protected SimpleActionController(String actionName, String windowId, ActionFactory actionFactory) {
    super(actionName, windowId, actionFactory);
  }

  protected abstract ResponseAction processSimpleAction();

  public boolean requiresBasicAuth() {
    return false;
  }

  /**
   * The action's own access check (beside its factory's), asked in the action's session.
   */
  public boolean hasAccess() {
    return true;
  }

  protected String getBasicAuthRealm() {
    return getActionName();
  }

  private ResponseAction basicAuthChallenge() {
    final String realm = getBasicAuthRealm();
    return new ResponseAction() {
      public void doAction(HttpServletResponse response) throws IOException {
        response.setHeader("WWW-Authenticate", "Basic realm=\"" + (realm == null ? "" : realm.replace('"', '\'')) + "\"");
        response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
      }
    };
  }

  protected ResponseAction doEnterAction() {
    // the action runs in a session of its own unless the request has one open already
    boolean ownSession = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession(getActionName());
    try {
      // requiresBasicAuth may read the current user, which needs the session
      ResponseAction result = requiresBasicAuth() ? basicAuthChallenge() : hasAccess() ? processSimpleAction() : getForbiddenResponse();
      if (ownSession) {
        TransientStoreUtil.commit(session);
      }
      return result;
    } catch (Throwable t) {
      if (ownSession) {
        TransientStoreUtil.abort(t, session);
      }
      throw (RuntimeException) (t instanceof RuntimeException ? t : new RuntimeException(t));
    }
  }
}

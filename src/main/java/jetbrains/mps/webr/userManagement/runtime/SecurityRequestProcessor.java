/*
 * Decides whether a request may go ahead on security grounds, and which principal it runs under.
 * isApplicable claims requests whose first path element names an action factory, a root template
 * or one of four built-in controllers. processRequest first tries HTTP Basic credentials, then
 * lets anonymous-allowed targets through. Otherwise it ensures a principal: an existing login, a
 * remembered client principal, or the guest principal supplied by a subclass. Finally it picks a
 * response by controller name. Each store lookup runs in a transient session that is ended only if
 * this code opened it.
 */
package jetbrains.mps.webr.userManagement.runtime;

import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Map;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.requestProcessor.WindowManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactoryContainer;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateControllerContainer;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.CentralManager;
import webr.framework.controller.requestProcessor.RequestProcessor;
import webr.framework.runtime.response.ResponseAction;

public abstract class SecurityRequestProcessor implements RequestProcessor {
  /**
   * Header name read twice in processRequest; when the header is present, its whole value goes to
   * tryBasicAuthentication.
   */
  private static String AUTHORIZATION = "Authorization";
  /**
   * Scheme prefix, trailing space included. tryBasicAuthentication needs it and strips it before
   * decoding; header values without it are ignored.
   */
  private static String BASIC = "Basic ";
  protected static Log log = LogFactory.getLog(SecurityRequestProcessor.class);
  /**
   * Holds the map reference as given to the setter, not a copy, and hands it back unchanged from
   * the getter.
   */
  private Map<RequestProcessor, String> dependentRequestProcessors;

  /**
   * Only the first path element counts. For example, "REST/issues" matches because the built-in
   * names compare case-insensitively, while factory and template names go to their containers as
   * written.
   */
  @Override
  public boolean isApplicable(RequestUri requestUri) {

    String controller = requestUri.getElement(0);

    boolean result = false;
    // Each check runs only while result is still false, so a factory match skips the
    // template-container lookup.
    result = result || ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).containsFactory(controller);
    result = result || "_events".equalsIgnoreCase(controller);
    result = result || "rest".equalsIgnoreCase(controller);
    result = result || "_rss".equalsIgnoreCase(controller);
    result = result || "_persistent".equalsIgnoreCase(controller);
    result = result || ((RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer")).containsTemplate(controller);
    return result;
  }

  public Map<RequestProcessor, String> getDependentRequestProcessors() {
    return this.dependentRequestProcessors;
  }

  public void setDependentRequestProcessors(Map<RequestProcessor, String> precedingRequestProcessors) {
    this.dependentRequestProcessors = precedingRequestProcessors;
  }

  public ResponseAction processRequest(RequestUri requestUri) {

    // Basic authentication runs before anything else, so a principal it sets is already in place
    // for requestToLogin and for the isLoggedIn check below.
    if (BaseApplication.getRequest().getHeader(AUTHORIZATION) != null) {
      tryBasicAuthentication(BaseApplication.getRequest().getHeader(AUTHORIZATION));
    }
    // Anonymous-allowed targets return null here, before any remembered or guest login is
    // attempted.
    if (requestToLogin(requestUri)) {
      return null;
    }

    // Short-circuit order: if someone is logged in, nothing else runs; otherwise the remembered
    // client principal is tried, then the guest. It is true only when all three fail. It is
    // computed even for the resource controllers below, which never read it.
    boolean principalNotFound = !((PrincipalManager) ServiceLocator.getBean("principalManager")).isLoggedIn() && !loginUsingClientInfo() && !loginAsGuest();

    // let's handle request for resources first
    ResponseAction responseAction;
    String controllerName = requestUri.getElement(0);
    // Resource controllers are checked before principalNotFound, so _persistent, rest and _rss are
    // never redirected to login; _rss always gets null.
    if ("_persistent".equalsIgnoreCase(controllerName)) {
      if (!allowPersistentFileAccess(requestUri)) {
        responseAction = ResponseFactory.getInstance().getForbiddenResponse("You have no access to requested file.");
      } else {
        responseAction = null;
      }
    } else if ("rest".equalsIgnoreCase(controllerName)) {
      if (!isRestAllowed(requestUri)) {
        responseAction = ResponseFactory.getInstance().getNotImplementedServerErrorResponse("REST API is disabled. Contact " + ((CentralManager) ServiceLocator.getBean("centralManager")).getApplicationName() + " administrator");
      } else {
        responseAction = null;
      }
    } else if ("_rss".equalsIgnoreCase(controllerName)) {
      responseAction = null;
    } else if (principalNotFound) {
      responseAction = ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).getRedirectToLoginAction();
    } else {
      responseAction = this.getCustomResponse(requestUri);
    }

    return responseAction;
  }

  /**
   * Default hooks: no custom response, persistent files allowed, REST allowed.
   */
  public ResponseAction getCustomResponse(RequestUri requestUri) {
    return null;
  }

  public boolean allowPersistentFileAccess(RequestUri requestUri) {
    return true;
  }

  public boolean isRestAllowed(RequestUri requestUri) {
    return true;
  }


  /**
   * Returns true when the target may be served without login. For "_events", only the current
   * window's TemplateActionController decides; with no window id, or any other controller type,
   * the answer is false.
   */
  private boolean requestToLogin(RequestUri requestUri) {
    String name = requestUri.getElement(0);
    boolean allowWithoutLogin;
    if ("_events".equalsIgnoreCase(name)) {
      allowWithoutLogin = false;
      WindowManager windowManager = WindowManager.getWindowManager();
      String windowId = windowManager.getRequestWindowId();
      if (windowId != null) {
        ActionController actionController = windowManager.getActionController(windowId);
        if (actionController instanceof TemplateActionController) {
          allowWithoutLogin = ((TemplateActionController) actionController).allowAnonymous();
        }
      }
    } else {
      RootTemplateController controller = ((RootTemplateControllerContainer) ServiceLocator.getBean("rootTemplateControllerContainer")).getRootTemplateController(name);
      // With no root template, a known action factory is always allowed. If nobody is logged in, a
      // remembered login is attempted first, but its outcome does not change the result. An
      // unknown name gives false.
      if (controller == null) {
        ActionFactory action = ((ActionFactoryContainer) ServiceLocator.getBean("actionFactoryContainer")).getFactory(name);
        if (action != null) {
          if (!((PrincipalManager) ServiceLocator.getBean("principalManager")).isLoggedIn()) {
            loginUsingClientInfo();
          }
          return true;
        }
        return false;
      } else {
        allowWithoutLogin = controller.getAllowAnonymous();
      }
    }
    return allowWithoutLogin;
  }

  private boolean tryBasicAuthentication(String headerValue) {
    if (headerValue.startsWith(BASIC)) {
      String authString = headerValue.substring(BASIC.length());
      String decoded = DecodeUtil.decode(authString);
      // Splits at the first colon, so "bob:a:b" gives login "bob" and password "a:b". A decoded
      // value with no colon skips authentication and returns false.
      int indDelimiter = decoded.indexOf(":");
      if (indDelimiter >= 0) {
        String login = decoded.substring(0, indDelimiter);
        String password = decoded.substring(indDelimiter + 1);
        // handleTransaction is true only when no session was open on entry. Only then do the catch
        // and finally end the session; a nested call leaves the caller's session alone.
        boolean handleTransaction = DnqUtils.getCurrentTransientSession() == null;
        TransientStoreSession session = DnqUtils.beginTransientSession("tryBasicAuthentication_0");
        try {
          Object basicUser = doBasicAuthentication(login, password);
          // Flushes store changes made by doBasicAuthentication before the principal is installed.
          DnqUtils.getCurrentTransientSession().intermediateCommit();
          if (basicUser != null) {
            ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(basicUser);
            if (log.isDebugEnabled()) {
              log.debug("Logged in using basic authentification");
            }
            return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
          }
        } catch(Throwable t) {
          if (handleTransaction) {
            TransientStoreUtil.abort(t, session);
          }
          // Checked exceptions are wrapped in RuntimeException; runtime ones are rethrown as they
          // are.
          throw (RuntimeException) (t instanceof RuntimeException ? t : new RuntimeException(t));
        }
        finally {
          if (handleTransaction) {
            TransientStoreUtil.commit(session);
          }
        }
      }
    }

    return false;
  }

  /**
   * Wraps the subclass hook doGetGuestPrincipal in a transient session, with an intermediate
   * commit before the result is returned.
   */
  public Object getGuestPrincipal() {
    boolean handleTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("getGuestPrincipal_0");
    try {
      Object guestPrincipal = doGetGuestPrincipal();
      DnqUtils.getCurrentTransientSession().intermediateCommit();
      return guestPrincipal;
    } catch(Throwable t) {
      if (handleTransaction) {
        TransientStoreUtil.abort(t, session);
      }
      throw (RuntimeException) (t instanceof RuntimeException ? t : new RuntimeException(t));
    }
    finally {
      if (handleTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }

  protected abstract Object doGetGuestPrincipal();


  /**
   * Default returns null, so Basic credentials never log anyone in unless this is overridden.
   */
  protected Object doBasicAuthentication(String login, String password) {
    return null;
  }

  /**
   * Reads the client-held principal inside its own session, then sets it as the server principal
   * outside that session. It returns the result of doOnLoginAction, or false if no principal was
   * found.
   */
  private boolean loginUsingClientInfo() {
    Object clientUserPrincipal = null;

    boolean handleTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("loginUsingClientInfo_0");
    try {
      try {
        clientUserPrincipal = ((PrincipalManager) ServiceLocator.getBean("principalManager")).getClientPrincipal();
      } catch (Exception e) {
        if (log.isErrorEnabled()) {
          log.error("Can't restore user principal from client", e);
        }
      }
      TransientStoreUtil.abort(DnqUtils.getCurrentTransientSession());
    } catch(Throwable t) {
      if (handleTransaction) {
        TransientStoreUtil.abort(t, session);
      }
      throw (RuntimeException) (t instanceof RuntimeException ? t : new RuntimeException(t));
    }
    finally {
      if (handleTransaction) {
        TransientStoreUtil.commit(session);
      }
    }

    if (null != clientUserPrincipal) {
      ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(clientUserPrincipal);
      if (log.isDebugEnabled()) {
        log.debug("Logged in using remembered principal");
      }
      return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
    }
    return false;
  }

  /**
   * A null guest principal means no guest login, so processRequest sees principalNotFound and
   * redirects to login.
   */
  private boolean loginAsGuest() {
    Object guestPrincipal = getGuestPrincipal();
    if (null == guestPrincipal) {
      return false;
    }
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(guestPrincipal);
    if (log.isDebugEnabled()) {
      log.debug("Logged in as guest");
    }
    return ((SecurityNavigator) ServiceLocator.getBean("securityNavigator")).doOnLoginAction();
  }
}

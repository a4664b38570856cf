/*
 * Drives the login flow. When login is required, a GET request's full URL is stored in the session
 * and a redirect to the login template is returned. After authentication the principal becomes the
 * server principal, the optional on-login action runs, and the response redirects to the stored
 * URL or the root URI. The principal manager is fetched by the bean name principalManager from
 * ServiceLocator on each use. Logout invalidates the session, clears both principals and stores
 * the URL to return to.
 */
package jetbrains.mps.webr.userManagement.runtime;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpSession;

import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class SecurityNavigatorImpl implements SecurityNavigator {
  protected static Log log = LogFactory.getLog(SecurityNavigatorImpl.class);

  /**
   * Session field key under which the URL to return to after login is kept.
   */
  private String requestedUrlParameterName = SecurityNavigatorImpl.class.getName() + "__REQUESTED_URL__";
  private String loginTemplate;
  private Runnable onLoginAction;

  public ResponseAction getRedirectToLoginAction() {
    // Saves the current URL first so getAfterLoginUrl can return to it after login.
    saveAfterLoginUrl();
    String loginUrl = UrlUtil.getHtmlTemplateUri(loginTemplate, "");
    return ResponseFactory.getInstance().getRedirectResponse(loginUrl);
  }

  public ResponseAction getLoginResponseAction(Object userPrincipal, boolean remember) {
    // If the on-login action fails, the user is sent back to the login page instead of the saved
    // URL.
    if (!loginAndRunAction(userPrincipal, remember)) {
      return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getHtmlTemplateUri(loginTemplate, ""));
    }
    String url = getAfterLoginUrl();
    if (log.isDebugEnabled()) {
      log.debug("Response: redirect after login to " + url);
    }
    return ResponseFactory.getInstance().getRedirectResponse(url);
  }

  public boolean doOnLoginAction() {
    if (log.isDebugEnabled()) {log.debug("Do on login");}
    if (onLoginAction != null) {
      if (log.isDebugEnabled()) {log.debug("Execute on login action");}
      try {
        // Any Throwable from the action counts as failure. The server principal just set is
        // removed and false is returned.
        onLoginAction.run();
      } catch (Throwable t) {
        if (log.isErrorEnabled()) {
          log.error("On login action failed, unsetting server principal", t);
        }
        ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetServerPrincipal();
        return false;
      }
    }
    return true;
  }

  private void saveAfterLoginUrl() {
    HttpServletRequest request = BaseApplication.getRequest();
    // Only GET requests are saved; for other methods any earlier saved URL stays in place.
    if (request.getMethod().equalsIgnoreCase("GET")) {
      String query = request.getQueryString();
      String url = query == null ? request.getRequestURL().toString() : request.getRequestURL() + "?" + query;
      if (log.isDebugEnabled()) {
        log.debug("Saved requested url: " + url);
      }
      saveRequestedUrl(url);
    }
  }

  public void saveRequestedUrl(String url) {
    BaseApplication.setSessionField(requestedUrlParameterName, url);
  }

  public String getAfterLoginUrl() {
    String requestedUrl = (String) BaseApplication.getSessionField(requestedUrlParameterName);
    if (requestedUrl != null) {
      if (log.isDebugEnabled()) {
        log.debug("Found previously requested URL");
      }
    } else {
      if (log.isDebugEnabled()) {
        log.debug("Not found previously requestedURL, go to default URL");
      }
      // The saved URL is not removed after reading, so it is returned again until it is replaced.
      requestedUrl = UrlUtil.getRootURI();
    }
    return requestedUrl;
  }

  //login is called after authentication when we already know principal
  public void login(Object userPrincipal, boolean remember) {
    // The success flag is discarded here, although a failed on-login action has still cleared the
    // server principal.
    loginAndRunAction(userPrincipal, remember);
  }

  private boolean loginAndRunAction(Object userPrincipal, boolean remember) {
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setServerPrincipal(userPrincipal);
    if (log.isDebugEnabled()) {
      log.debug("Logged in using explicit principal");
    }
    // After a failure the server principal has already been cleared; the client principal is
    // set only after success (a cookie set in this response could not be cleared again).
    boolean done = doOnLoginAction();
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setClientPrincipal(remember && done ? userPrincipal : null);
    return done;
  }

  //Performs logout and saves the given URL as the requested one
  public void logout(String url) {
    HttpSession session = BaseApplication.getRequest().getSession();
    // Invalidation comes first, so the principals are cleared and the URL saved after the old
    // session's fields are gone.
    if (session != null) {
      session.invalidate();
    }
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).unsetServerPrincipal();
    ((PrincipalManager) ServiceLocator.getBean("principalManager")).setClientPrincipal(null);
    // Saved so that the next successful login redirects here through getAfterLoginUrl.
    saveRequestedUrl(url);
    if (log.isDebugEnabled()) {
      log.debug("Saved requested url: " + url);
    }
    if (log.isDebugEnabled()) {
      log.debug("Logged out");
    }
  }

  public void setOnLoginAction(Runnable onLoginAction) {
    this.onLoginAction = onLoginAction;
  }

  public void setLoginTemplate(String loginTemplate) {
    this.loginTemplate = loginTemplate;
  }

  public String getLoginTemplate() {
    return loginTemplate;
  }

  public void setRequestedUrlParameterName(String requestedUrlParameterName) {
    this.requestedUrlParameterName = requestedUrlParameterName;
  }


}

/*
 * Helpers for OpenID sign-in with openid4java. startAuthorisation runs discovery and association
 * for the identifier the user typed and keeps the discovery result in the session. It then returns
 * the provider URL to redirect to, asking for email, first name and last name. The other methods
 * turn OpenID failures into readable text, or log a user in or send the browser back to the login
 * page.
 */
package jetbrains.charisma.openid.web;

import java.net.SocketTimeoutException;
import java.util.List;

import jetbrains.charisma.persistence.user.UserImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.builderContext.BuilderThreadContext;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.OpenIDException;
import org.openid4java.consumer.ConsumerException;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.discovery.DiscoveryException;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.message.AuthRequest;
import org.openid4java.message.MessageException;
import org.openid4java.message.ax.FetchRequest;

import webr.framework.controller.BaseApplication;
import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class OpenIdAuthorisator {
  public static final String EMAIL_ATTRIBUTE = "Email";

  public static final String FIRST_NAME_ATTRIBUTE = "FirstName";

  public static final String LAST_NAME_ATTRIBUTE = "LastName";

  public static final String EMAIL_TYPE_URI = "http://schema.openid.net/contact/email";

  public static final String EMAIL_TYPE_URI1 = "http://axschema.org/contact/email";

  public static final String EMAIL_TYPE_URI2 = "http://openid.net/schema/contact/email";

  public static final String FIRST_NAME_TYPE_URI = "http://axschema.org/namePerson/first";

  public static final String LAST_NAME_TYPE_URI = "http://axschema.org/namePerson/last";

  protected static Log log = LogFactory.getLog(OpenIdAuthorisator.class);

  public OpenIdAuthorisator() {
  }

  public static String startAuthorisation(String userSuppliedString, boolean isProviderURI) throws DiscoveryException, MessageException, ConsumerException {
    try {
      ConsumerManager manager = (ConsumerManager)ServiceLocator.getBean("dnqConsumerManager");
      // Discovery on the identifier yields candidate endpoints; associate picks one of them and
      // sets up an association with it.
      List discoveries = manager.discover(userSuppliedString);
      DiscoveryInformation discovered = manager.associate(discoveries);
      // Stored in the session because this call returns before the provider answers, and a local
      // value would be lost.
      BaseApplication.setSessionField("openIdDiscoveryInformation", discovered, true);
      // A builder thread context is opened before the return URL is built. The finally block
      // closes it both on success and when an exception is thrown.
      BuilderThreadContext.initNonLocalBuilderThreadContext();
      AuthRequest authReq = manager.authenticate(discovered, UrlUtil.getDispatchActionUrl("OpenIdInternal", ""));
      FetchRequest fetch = FetchRequest.createFetchRequest();
      // When the identifier is Yahoo's provider URL and flagged as a provider URI, the axschema
      // email type is requested. Every other case asks for the schema.openid.net type, and all
      // three attributes are marked required.
      if(isProviderURI && equalsNullSafe(userSuppliedString, "https://me.yahoo.com/")) {
        fetch.addAttribute("Email", "http://axschema.org/contact/email", true);
      } else {
        fetch.addAttribute("Email", "http://schema.openid.net/contact/email", true);
      }

      fetch.addAttribute("FirstName", "http://axschema.org/namePerson/first", true);
      fetch.addAttribute("LastName", "http://axschema.org/namePerson/last", true);
      authReq.addExtension(fetch);
      // true asks for a URL carrying the request as query parameters, suited to a browser
      // redirect.
      String destUrl = authReq.getDestinationUrl(true);
      if(log.isDebugEnabled()) {
        log.debug("Computed redirect URL: " + destUrl);
      }

      return destUrl;
    } finally {
      BuilderThreadContext.close();
    }
  }

  public static String explainException(Exception ex) {
    // MessageException is tested first, so it gets its own prefix and never reaches the error-code
    // switch.
    if(ex instanceof MessageException) {
      return "MessageException: " + ex.getMessage();
    } else if(ex instanceof OpenIDException) {
      OpenIDException openIdEx = (OpenIDException)ex;
      int code = openIdEx.getErrorCode();
      switch(code) {
      case 1796:
      case 1799:
        return " yadis transport " + explainTransportError(openIdEx);
      case 1803:
        return " server returned invalid META response. Try enabling your profile to fetch login info.";
      // Any other code returns just the number as decimal text.
      default:
        return Integer.toString(code);
      }
    } else {
      return ex.getMessage();
    }
  }

  public static String explainTransportError(OpenIDException ex) {
    Throwable cause = ex.getCause();
    // A socket timeout as the cause gives a retry hint; any other cause, or none, yields the
    // exception's own message.
    return cause instanceof SocketTimeoutException?"connect timeout. Try again.":ex.getMessage();
  }

  public static ResponseAction loginIfNotBanned(Entity user) {
    // A banned user is never logged in. Everyone else is logged in through the securityNavigator
    // bean and redirected to its after-login URL.
    if(!((UserImpl)DnqUtils.getPersistentClassInstance(user, "User")).isBanned(user)) {
      ((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).login(user, true);
      return ControllerOperations.getRedirectResponseAction(((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
    } else {
      return redirectToLoginWithError("User has been banned!");
    }
  }

  public static ResponseAction redirectToLoginWithError(String error) {
    // The error travels in session field lastLoginError, because the response here is only a
    // redirect to the Login template.
    BaseApplication.setSessionField("lastLoginError", error, true);
    return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", ""));
  }

  private static boolean equalsNullSafe(Object a, Object b) {
    // Two nulls count as equal; a null and a non-null never do.
    return a != null?a.equals(b):a == b;
  }
}

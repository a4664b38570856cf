/*
 * Handles the request an OpenID provider sends back after authentication: it verifies the response
 * with the consumer manager against discovery information kept in the HTTP session, then logs a
 * user in. A known identifier logs in its linked user; an unknown one creates a user from
 * attribute-exchange data, else from simple-registration data, else from the identifier alone with
 * a flag to change the login. All work runs in a transient store session opened here unless one
 * already exists. A failed verification gives a forbidden response or a redirect to the login page
 * with an error message.
 */
package jetbrains.charisma.openid.web;

import com.jetbrains.teamsys.dnq.association.AssociationSemantics;
import com.jetbrains.teamsys.dnq.association.PrimitiveAssociationSemantics;
import com.jetbrains.teamsys.dnq.database.EntityOperations;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.util.Collections;

import javax.servlet.http.HttpServletRequest;

import jetbrains.charisma.authentication.NoUserRegistrationAllowedException;
import jetbrains.charisma.authentication.UserImportUtil;
import jetbrains.charisma.openid.persistence.OpenIdOpURLImpl;
import jetbrains.charisma.openid.persistence.OpenIdSettingsImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.internal.collections.runtime.Sequence;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.queries.PropertyEqual;
import jetbrains.teamsys.dnq.runtime.queries.QueryOperations;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.openid4java.consumer.ConsumerManager;
import org.openid4java.consumer.VerificationResult;
import org.openid4java.discovery.DiscoveryInformation;
import org.openid4java.discovery.Identifier;
import org.openid4java.message.AuthFailure;
import org.openid4java.message.AuthSuccess;
import org.openid4java.message.Message;
import org.openid4java.message.MessageExtension;
import org.openid4java.message.ParameterList;
import org.openid4java.message.ax.FetchResponse;
import org.openid4java.message.sreg.SRegResponse;

import webr.framework.controller.BaseApplication;
import webr.framework.runtime.response.ResponseAction;

public class OpenIdInternal_DispatchAction extends ActionFactory {
  public OpenIdInternal_DispatchAction() {
    super("OpenIdInternal");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(null);
    }

    protected ResponseAction doEnterAction() {
      // Records whether a caller already opened a session; only a session opened here is aborted
      // or committed by this method.
      final boolean wasTransientSession = DnqUtils.getCurrentTransientSession() != null;
      final TransientStoreSession activeSession = DnqUtils.beginTransientSession("doEnterAction_0");
      try {
        try {
          ConsumerManager manager = (ConsumerManager) ServiceLocator.getBean("dnqConsumerManager");
          HttpServletRequest httpReq = BaseApplication.getRequest();
          final ParameterList openIdResp = new ParameterList(httpReq.getParameterMap());
          final DiscoveryInformation discovered = (DiscoveryInformation) BaseApplication.getSessionField("openIdDiscoveryInformation", true);

          // extract the receiving URL from the HTTP request
          StringBuffer receivingURL = httpReq.getRequestURL();
          // The receiving URL must include the query string, for example
          // ".../openid?openid.mode=id_res", because verification compares it with the return_to
          // URL in the response.
          String queryString = httpReq.getQueryString();
          if (StringUtils.isNotEmpty(queryString)) {
            receivingURL.append('?').append(queryString);
          }
          // verify the response
          final VerificationResult verification = manager.verify(receivingURL.toString(),
              openIdResp,
              discovered
          );
          // examine the verification result and extract the verified identifier
          final Message authResponse = verification.getAuthResponse();
          // An explicit refusal from the provider gets a forbidden response rather than a redirect
          // to the login page.
          if (authResponse instanceof AuthFailure) {
            return ResponseFactory.getInstance().getForbiddenResponse(
                "Authorisation denied!");
          }
          AuthSuccess success = null;
          if (authResponse instanceof AuthSuccess) {
            success = (AuthSuccess) authResponse;
          }
          Identifier verified = verification.getVerifiedId();
          // Any message that is neither AuthFailure nor AuthSuccess leaves success null and is
          // reported as a failed authentication.
          if (success == null) {
            return OpenIdAuthorisator.redirectToLoginWithError("Authentication failed!");
          } else if (verified == null) {
            // The response was a success message, but verification produced no identifier.
            return OpenIdAuthorisator.redirectToLoginWithError("OpenId responce data verification failed!");
          } else {
            String identifier = verified.getIdentifier();
            // Looks up existing OpenID records whose openId equals the verified identifier; the
            // first match decides the user.
            Iterable<Entity> datas = QueryOperations.query(null, "OpenIdUserData", new PropertyEqual("openId", identifier));
            if (!QueryOperations.isEmpty(datas)) {
              // known OpenID: log in the linked user
              return OpenIdAuthorisator.loginIfNotBanned(AssociationSemantics.getToOne(QueryOperations.getFirst(datas), "user"));
            } else {
              String responseUrl = success.getOpEndpoint();
              // The provider endpoint named in the assertion is preferred; when it is empty the
              // endpoint from discovery is used.
              String opUrl = StringUtils.isEmpty(responseUrl) ? discovered.getOPEndpoint().toExternalForm() : responseUrl;
              Entity foundUrl = OpenIdOpURLImpl.getOpURL(opUrl);
              Entity user = null;
              // Attribute exchange is tried before simple registration; an extension of another
              // type falls through to the next option.
              if (success.hasExtension("http://openid.net/srv/ax/1.0")) {
                MessageExtension ext = success.getExtension("http://openid.net/srv/ax/1.0");
                if (ext instanceof FetchResponse) {
                  user = OpenIdUserImport.importUser((FetchResponse) ext, identifier, foundUrl);
                  // The intermediate commit stores the imported user before the login is
                  // attempted.
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                  return OpenIdAuthorisator.loginIfNotBanned(user);
                }
              }
              if (success.hasExtension("http://openid.net/sreg/1.0")) {
                MessageExtension ext = success.getExtension("http://openid.net/sreg/1.0");
                if (ext instanceof SRegResponse) {
                  SRegResponse sreg = (SRegResponse) ext;
                  user = OpenIdUserImport.importUser(sreg, identifier, foundUrl);
                  DnqUtils.getCurrentTransientSession().intermediateCommit();
                  return OpenIdAuthorisator.loginIfNotBanned(user);
                }
              }
              // Last resort when no usable extension came back: an empty attribute sequence is
              // passed, with a creator for OpenID data bound to this identifier and provider URL.
              user = UserImportUtil.findOrCreateUser(identifier, Sequence.fromIterable(Collections.emptyList()), null, QueryOperations.queryGetAll("OpenIdUserData"), OpenIdSettingsImpl.getUserDataCreator(identifier, foundUrl), true);
              if (!(EntityOperations.equals(user, null))) {
                // A null user skips the flag and still reaches loginIfNotBanned.
                PrimitiveAssociationSemantics.set(AssociationSemantics.getToOne(user, "profile"), "shouldChangeLogin", true, Boolean.class);
              }
              DnqUtils.getCurrentTransientSession().intermediateCommit();
              return OpenIdAuthorisator.loginIfNotBanned(user);
            }
          }
        } catch (NoUserRegistrationAllowedException e) {
          // Caught before the general handler, so refused registration is explained to the user
          // without a warning in the log.
          return OpenIdAuthorisator.redirectToLoginWithError(OpenIdAuthorisator.explainException(e));
        } catch (Exception ex) {
          if (log.isWarnEnabled()) {
            log.warn("Can't process openId return URL", ex);
          }
          // Any other failure is logged and turned into a redirect whose message includes the
          // exception's explanation.
          return OpenIdAuthorisator.redirectToLoginWithError("Can't process openId return URL " + OpenIdAuthorisator.explainException(ex));
        }
      } catch (Throwable t) {
        // Only throwables escaping the inner handlers reach here; the session is aborted only if
        // this method opened it.
        if (!wasTransientSession) {
          TransientStoreUtil.abort(t, activeSession);
        }
        // Unchecked throwables are rethrown as they are; others are wrapped in a RuntimeException.
        if (t instanceof RuntimeException) {
          throw (RuntimeException) t;
        }
        throw new RuntimeException(t);
      } finally {
        if (!wasTransientSession) {
          TransientStoreUtil.commit(activeSession);
        }
      }
    }
  }

  /**
   * Shared by every action of this factory.
   */
  protected static Log log = LogFactory.getLog(OpenIdInternal_DispatchAction.class);
}

package jetbrains.mps.webr.runtime.requestProcessor;

import jetbrains.mps.webr.userManagement.runtime.PrincipalManager;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import com.jetbrains.teamsys.dnq.database.TransientStoreUtil;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import javax.servlet.http.HttpServletResponse;

import jetbrains.exodus.database.TransientStoreSession;
import jetbrains.mps.webr.runtime.templateComponent.RssTemplateFactory;
import jetbrains.mps.webr.runtime.url.RequestUri;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * Feeds: /_rss/Name?params, the URLs UrlUtil.getRssTemplateUri builds. The factory of that name
 * creates the feed's template, which reads its parameters from the request and is rendered to
 * XML inside a read-only transient session. A factory that asks for basic authentication (no
 * user and no guest) gets the browser to send a login first.
 */
public class RssRequestProcessor extends BaseRequestProcessor {
  private List<RssTemplateFactory> rssTemplateFactories = new ArrayList<RssTemplateFactory>();

  public RssRequestProcessor() {
  }

  public void setRssTemplateFactories(List<RssTemplateFactory> rssTemplateFactories) {
    this.rssTemplateFactories = rssTemplateFactories;
  }

  public boolean isApplicable(RequestUri requestUri) {
    return UrlUtil.RSS.equalsIgnoreCase(requestUri.getElement(0));
  }

  public ResponseAction processRequest(RequestUri requestUri) {
    String name = requestUri.getElement(1);
    RssTemplateFactory factory = null;
    for (RssTemplateFactory candidate : rssTemplateFactories) {
      if (candidate.getTemplateName().equalsIgnoreCase(name)) {
        factory = candidate;
        break;
      }
    }
    if (factory == null) {
      return ResponseFactory.getInstance().getNotFoundResponse("Feed [" + name + "] was not found");
    }
    boolean handleTransaction = DnqUtils.getCurrentTransientSession() == null;
    TransientStoreSession session = DnqUtils.beginTransientSession("rss", true);
    try {
      // nobody to read as (no log-in and no guest principal, e.g. a banned guest): ask for credentials
      if (factory.requiresBasicAuth() || ((PrincipalManager) ServiceLocator.getBean("principalManager")).getPrincipal() == null) {
        final String realm = factory.getBasicAuthRealm();
        return new ResponseAction() {
          public void doAction(HttpServletResponse response) throws IOException {
            response.setHeader("WWW-Authenticate", "Basic realm=\"" + (realm == null ? "" : realm.replace('"', '\'')) + "\"");
            response.sendError(HttpServletResponse.SC_UNAUTHORIZED);
          }
        };
      }
      // rendered now, while the session is open
      return ResponseFactory.getInstance().getXmlRenderResponseAction(factory.createRssTemplate(), new HashMap<String, Object>());
    } catch (SecurityException e) {
      return ResponseFactory.getInstance().getForbiddenResponse(e.getMessage());
    } catch (Throwable t) {
      if (handleTransaction) {
        TransientStoreUtil.abort(t, session);
      }
      throw (RuntimeException) (t instanceof RuntimeException ? t : new RuntimeException(t));
    } finally {
      if (handleTransaction) {
        TransientStoreUtil.commit(session);
      }
    }
  }
}

/*
 * Turns an RSS dispatch request into a redirect to one of the feed templates IssueComments, Issues
 * or Comments, chosen by the action parameter. The factory creates a fresh Action for each call.
 * The action reads each parameter as a String or Entity through the typeConvertManager bean, picks
 * a branch by a case-insensitive match on action, and builds the target URI with UrlUtil. The two
 * query feeds each accept two parameter spellings: the listIssuesByQuery and listCommentsByQuery
 * branches read projectKey and query, while issues and comments read p and q. All four send the
 * values on as p and q.
 */
package jetbrains.charisma.rss;

import com.jetbrains.teamsys.dnq.database.EntityOperations;

import jetbrains.charisma.persistent.IssueImpl;
import jetbrains.exodus.database.Entity;
import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;
import jetbrains.teamsys.dnq.runtime.util.DnqUtils;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

/**
 * Registers under the name CharismaRss.
 */
public class CharismaRss_DispatchAction extends ActionFactory {
  public CharismaRss_DispatchAction() {
    super("CharismaRss");
  }

  @Override
  public ActionController createAction(String idParameter, String windowId) {
    // Each call binds a new Action to the given window and to the id parameter, which becomes the
    // action value.
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(new IdParameter("action", idParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      // These are the names the action copies into its parameter map. The branches below read only
      // from that map.
      return new String[]{"action", "issueId", "issue", "projectKey", "query", "p", "q"};
    }

    @Override
    protected ResponseAction doEnterAction() {
      // equalsIgnoreCase makes "LISTCOMMENTS" match too. A null action matches none of the five
      // names and falls through to the final null.
      if ("listComments".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("action"), String.class.getName()))) {
        // When an issue entity is given but issueId is not, the id is taken from the entity and
        // written into the parameter map, so the redirect on the next step can read it.
        if (!EntityOperations.equals((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("issue"), Entity.class.getName()), null) && (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("issueId"), String.class.getName()) == null) {
          super.getActionParameters().put("issueId", ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).toString(((IssueImpl) DnqUtils.getPersistentClassInstance((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("issue"), Entity.class.getName()), "Issue")).getId((Entity) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("issue"), Entity.class.getName()))));
        }
        // The IssueComments feed is addressed only by issueId.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("IssueComments", QueryParameter.newQueryParameter("issueId", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("issueId"), String.class.getName()))));
      } else if ("listIssuesByQuery".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("action"), String.class.getName()))) {
        // projectKey and query are renamed to the p and q the Issues template reads.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), String.class.getName()))));
      } else if ("issues".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Issues", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("p"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("q"), String.class.getName()))));
      } else if ("listCommentsByQuery".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("action"), String.class.getName()))) {
        // Same as listIssuesByQuery but aimed at the Comments template.
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Comments", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), String.class.getName()))));
      } else if ("comments".equalsIgnoreCase((String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("action"), String.class.getName()))) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getRssTemplateUri("Comments", QueryParameter.newQueryParameter("p", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("p"), String.class.getName())), QueryParameter.newQueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("q"), String.class.getName()))));
      }
      // Returns null when action is absent or matches none of the five names.
      return null;
    }
  }
}

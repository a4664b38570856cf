/*
 * Turns a LoginForm submission into a redirect to the Login page template, carrying the entered
 * username and, only when it is set, the bookmarklet flag. The two accepted request parameters are
 * named in getActionParameterNames and read back through getActionParameters. The
 * typeConvertManager bean converts each value before it is placed into a query parameter of the
 * redirect URI.
 */
package jetbrains.charisma.user;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class LoginForm_DispatchAction extends ActionFactory {
  public LoginForm_DispatchAction() {
    super("LoginForm");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new LoginForm_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameterValue) {
      super("dispatchAction", windowId, actionFactory);
      this.setIdParameter(null);
    }

    /**
     * Declares the request parameters that doEnterAction later reads from getActionParameters:
     * username and bookmarklet.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"username", "bookmarklet"};
    }

    /**
     * Example: username=x with bookmarklet=false yields a Login URI with only username=x, while
     * bookmarklet=true adds bookmarklet=true to the same URI. The username goes through the String
     * converter in both branches, so both redirects encode it the same way.
     */
    protected ResponseAction doEnterAction() {
      if (!(Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)super.getActionParameters().get("bookmarklet"), boolean.class.getName())) {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter("username", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)super.getActionParameters().get("username"), String.class.getName()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))));
      } else {
        return ControllerOperations.getRedirectResponseAction(UrlUtil.getHtmlTemplateUri("Login", "", new QueryParameter("username", (String)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)super.getActionParameters().get("username"), String.class.getName()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager")), new QueryParameter("bookmarklet", (Boolean)((TypeConvertManager)ServiceLocator.getBean("typeConvertManager")).fromString((String)super.getActionParameters().get("bookmarklet"), boolean.class.getName()), (TypeConvertManager)ServiceLocator.getBean("typeConvertManager"))));
      }
    }
  }

}

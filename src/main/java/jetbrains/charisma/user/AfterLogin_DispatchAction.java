/*
 * Handles the AfterLogin action by answering with a redirect to the after-login URL that the
 * securityNavigator bean reports. The factory builds one Action per request, and that action
 * carries no id parameter.
 */
package jetbrains.charisma.user;

import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.userManagement.runtime.SecurityNavigator;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.controller.ControllerOperations;
import webr.framework.runtime.response.ResponseAction;

public class AfterLogin_DispatchAction extends ActionFactory {
  public AfterLogin_DispatchAction() {
    super("AfterLogin");
  }

  public ActionController createAction(String idParameter, String windowId) {
    return new AfterLogin_DispatchAction.Action(windowId, this, idParameter);
  }

  private static class Action extends ActionController {
    public Action(String windowId, ActionFactory actionFactory, String idParameterValue) {
      super("dispatchAction", windowId, actionFactory);
      this.setIdParameter(null);
    }

    /**
     * The target URL is looked up from the bean each time the action is entered, so the redirect
     * follows whatever the navigator reports at that moment.
     */
    protected ResponseAction doEnterAction() {
      return ControllerOperations.getRedirectResponseAction(((SecurityNavigator)ServiceLocator.getBean("securityNavigator")).getAfterLoginUrl());
    }
  }

}

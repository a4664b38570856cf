/*
 * Serves the "Welcome" action by redirecting to the Dashboard template and carrying over the
 * projectKey and tab request parameters.
 */
package jetbrains.charisma.smartui.welcomeScreen;

public class Welcome_DispatchAction extends jetbrains.mps.webr.runtime.templateComponent.ActionFactory {
  public Welcome_DispatchAction() {
    super("Welcome");
  }

  /**
   * Each call creates a new Action; idParameter becomes the projectKey id parameter and windowId
   * passes to the controller unchanged.
   */
  public jetbrains.mps.webr.runtime.templateComponent.ActionController createAction(java.lang.String idParameter, java.lang.String windowId) {
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends jetbrains.mps.webr.runtime.templateComponent.ActionController {
    public Action(String windowId, jetbrains.mps.webr.runtime.templateComponent.ActionFactory actionFactory, String idParameter) {
      super("dispatchAction", windowId, actionFactory);
      setIdParameter(new jetbrains.mps.webr.runtime.templateComponent.IdParameter("projectKey", idParameter));
    }

    /**
     * Names the two parameters, projectKey and tab, that doEnterAction reads from
     * getActionParameters.
     */
    protected java.lang.String[] getActionParameterNames() {
      return new java.lang.String[]{"projectKey", "tab"};
    }

    /**
     * Reads projectKey and tab from the action parameters, converts each to String through the
     * typeConvertManager bean and adds it as a query parameter of the Dashboard URI; the response
     * is a redirect to that URI, so this action renders no page of its own.
     */
    protected webr.framework.runtime.response.ResponseAction doEnterAction() {
      return webr.framework.controller.ControllerOperations.getRedirectResponseAction(webr.framework.url.UrlUtil.getHtmlTemplateUri("Dashboard", "projectKey", new jetbrains.mps.webr.runtime.uri.QueryParameter("projectKey", ((java.lang.String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((java.lang.String) super.getActionParameters().get("projectKey"), java.lang.String.class.getName())), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")), new jetbrains.mps.webr.runtime.uri.QueryParameter("tab", ((java.lang.String) ((jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager")).fromString((java.lang.String) super.getActionParameters().get("tab"), java.lang.String.class.getName())), (jetbrains.mps.webr.runtime.converter.TypeConvertManager) jetbrains.springframework.configuration.runtime.ServiceLocator.getBean("typeConvertManager"))));
    }
  }
}

/*
 * Registers a dispatch action named "PrintIssueList" that turns a request carrying a project key
 * and a query into a redirect to the "PrintIssues" HTML template. Each createAction call builds a
 * new private Action and binds the applied id value to its "projectKey" id parameter. On entry,
 * that Action reads its two declared parameters, converts each one through the shared
 * "typeConvertManager" bean and builds the target URI from them.
 */
package jetbrains.charisma.smartui.printIssueList;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class PrintIssueList_DispatchAction extends ActionFactory {
  public PrintIssueList_DispatchAction() {
    super("PrintIssueList");
  }

  @Override
  public ActionController createAction(String appliedIdParameter, String controlId) {
    return new Action(controlId, this, appliedIdParameter);
  }

  /**
   * Binds the applied id value to "projectKey", so the project key can come from the id part of
   * the request.
   */
  private static class Action extends ActionController {
    public Action(String controlId, ActionFactory factory, String appliedIdParameter) {
      super("dispatchAction", controlId, factory);
      this.setIdParameter(new IdParameter("projectKey", appliedIdParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      // doEnterAction looks up exactly these two names in getActionParameters, so renaming one
      // here means changing it there too.
      return new String[]{"projectKey", "query"};
    }

    // Redirects to the printable issue list, passing the "query" parameter on as "q"
    @Override
    protected ResponseAction doEnterAction() {
      // Each value passes through fromString with String as the target type before it is wrapped
      // in a QueryParameter, and the same converter bean is handed to the parameter.
      return ResponseFactory.getInstance().getRedirectResponse(UrlUtil.getHtmlTemplateUri("PrintIssues", "projectKey",
          new QueryParameter("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
          new QueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("query"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
    }
  }
}

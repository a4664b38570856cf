/*
 * Dispatch action named "_ReleaseNotes" that serves the "ReleaseNotes" HTML template as a resource
 * response, not a redirect. createAction builds a new private Action for each call, and the
 * applied id value becomes its "projectKey" id parameter. On entry, the Action converts the
 * declared "projectKey" and "q" parameters through the "typeConvertManager" bean and forwards them
 * under the same names in the template URI.
 */
package jetbrains.charisma.smartui.releaseNotes;

import jetbrains.mps.webr.runtime.converter.TypeConvertManager;
import jetbrains.mps.webr.runtime.requestProcessor.ResponseFactory;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.uri.QueryParameter;
import jetbrains.springframework.configuration.runtime.ServiceLocator;

import webr.framework.runtime.response.ResponseAction;
import webr.framework.url.UrlUtil;

public class _ReleaseNotes_DispatchAction extends ActionFactory {
  public _ReleaseNotes_DispatchAction() {
    super("_ReleaseNotes");
  }

  @Override
  public ActionController createAction(String appliedIdParameter, String controlId) {
    return new Action(controlId, this, appliedIdParameter);
  }

  private static class Action extends ActionController {
    public Action(String controlId, ActionFactory factory, String appliedIdParameter) {
      super("dispatchAction", controlId, factory);
      this.setIdParameter(new IdParameter("projectKey", appliedIdParameter));
    }

    @Override
    protected String[] getActionParameterNames() {
      // Unlike the "PrintIssueList" action, the query is accepted as "q" here and forwarded under
      // that same name.
      return new String[]{"projectKey", "q"};
    }

    // Serves the release notes page as a resource, forwarding project key and query
    @Override
    protected ResponseAction doEnterAction() {
      // Each parameter value is converted by fromString with String as the target type before it
      // is placed into the URI, and the result is returned through getResourceResponse.
      return ResponseFactory.getInstance().getResourceResponse(UrlUtil.getHtmlTemplateUri("ReleaseNotes", "projectKey",
          new QueryParameter("projectKey", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("projectKey"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager")),
          new QueryParameter("q", (String) ((TypeConvertManager) ServiceLocator.getBean("typeConvertManager")).fromString((String) super.getActionParameters().get("q"), String.class.getName()), (TypeConvertManager) ServiceLocator.getBean("typeConvertManager"))));
    }
  }
}

/*
 * Serves the "IssueImageAttachments" page: createAction returns an Action that accepts one request
 * parameter, "issue", and builds the page. The page component is nested inside an Error layout.
 * Its parameters are filled with it pushed as the current template component, because the
 * component reads the issue back through builderContext. If access is denied no layout is
 * returned, and otherwise the layout is returned.
 */
package jetbrains.charisma.smartui.panel.attachment;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.Error_LayoutComponent;
import jetbrains.mps.internal.collections.runtime.MapSequence;
import jetbrains.mps.webr.runtime.templateComponent.ActionController;
import jetbrains.mps.webr.runtime.templateComponent.ActionFactory;
import jetbrains.mps.webr.runtime.templateComponent.IdParameter;
import jetbrains.mps.webr.runtime.templateComponent.LayoutComponent;
import jetbrains.mps.webr.runtime.templateComponent.RootTemplateController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateActionController;
import jetbrains.mps.webr.runtime.templateComponent.TemplateComponent;

import org.apache.commons.lang.StringUtils;

import webr.framework.textBuilder.TBuilderContext;

public class IssueImageAttachments_RootHtmlTemplateController extends RootTemplateController {

  public IssueImageAttachments_RootHtmlTemplateController() {
    super("IssueImageAttachments");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The Action always gets a null IdParameter, so the page is identified only by its "issue"
    // action parameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("IssueImageAttachments", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // The component's initTemplateParameters reads this name back from the action parameters.
      return new String[]{"issue"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "IssueImageAttachments";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The layout receives this map, and the same map object is passed to fillTemplateParameters
      // below.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");

      TemplateComponent templateComponent = new IssueImageAttachments_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The component must be current before filling and the access check, because
      // fillLayoutParameters and doHasAccess find the "issue" parameter through
      // builderContext.getCurrentTemplateComponent().
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        // A null result means the user may not read the issue, and nothing is rendered for this
        // request.
        return null;
      }

      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}

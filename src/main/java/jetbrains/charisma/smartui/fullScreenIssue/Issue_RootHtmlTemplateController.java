/*
 * Serves the "Issue" page. createAction wraps the incoming id value as the "issueId" parameter of
 * an Action, and that Action builds the component tree: a SmartUI layout wrapping the root Issue
 * component. getActionParameterNames lists the parameter names the action exposes. The root
 * component fills its parameters and checks access before the layout is returned.
 */
package jetbrains.charisma.smartui.fullScreenIssue;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartui.layout.SmartUI_LayoutComponent;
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

public class Issue_RootHtmlTemplateController extends RootTemplateController {

  public Issue_RootHtmlTemplateController() {
    super("Issue");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("issueId", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Issue", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"issueId", "projectKey", "query", "replyTo", "preventRedirect"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issue";
      // Keeps only the first character, upper-cased, so "Issue" becomes "I"; that value is used as
      // the current template name and as the root component's name and ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);

      // The same map is given to the layout and is later filled by the root component's
      // fillTemplateParameters.
      final Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      TemplateComponent templateComponent = new Issue_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // The root component is made current before its parameters are filled and access is checked;
      // on denial, null is returned instead of the layout.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}

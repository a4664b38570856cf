/*
 * Root controller for the "Dashboard" page. Its action accepts "projectKey" as the id parameter
 * and "tab" as a named parameter. When asked to build the page, the action wraps a Dashboard
 * template component inside a DashboardLayout layout component, fills the template's parameters
 * and checks access. It returns the layout for rendering, or null when access is denied.
 */
package jetbrains.charisma.smartui.welcomeScreen;

import java.util.HashMap;
import java.util.Map;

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

public class Dashboard_RootHtmlTemplateController extends RootTemplateController {
  public Dashboard_RootHtmlTemplateController() {
    super("Dashboard");
  }

  /**
   * The incoming id value is bound to the "projectKey" parameter name, so the URL id becomes the
   * project key.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Dashboard", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      return new String[]{"projectKey", "tab"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Dashboard";
      // Only the first character survives, upper-cased. "Dashboard" becomes "D", and this name is
      // used for the context, the component and its ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The layout and the nested template share this same map, so values filled into it below are
      // visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new DashboardLayout_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("DashboardLayout");
      TemplateComponent templateComponent = new Dashboard_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The template is pushed as the current component while its parameters are filled and access
      // is checked, because both run against the context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Returns null, not the layout, when the user has no access to the page.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}

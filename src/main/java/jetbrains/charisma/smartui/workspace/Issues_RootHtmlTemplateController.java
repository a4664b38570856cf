/*
 * createAction turns the raw id value into a "projectKey" parameter and gives it to a new Action.
 * That action's createTemplateComponent puts together the SmartUI layout with the Issues page
 * nested inside it, names both, and lets the page fill the shared parameter map. It then checks
 * the page's access. The layout, not the page, is returned as the root to render.
 */
package jetbrains.charisma.smartui.workspace;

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

/**
 * Serves the issue list page in the SmartUI layout. The id parameter is the project key.
 */
public class Issues_RootHtmlTemplateController extends RootTemplateController {
  public Issues_RootHtmlTemplateController() {
    super("Issues");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id value becomes the "projectKey" parameter.
    IdParameter idParameter = new IdParameter("projectKey", idParameterValue);
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Issues", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    protected String[] getActionParameterNames() {
      // Declares the request parameters the action takes; "projectKey" is included alongside the
      // id parameter.
      return new String[]{"projectKey", "q", "p", "f"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Issues";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map object is passed to the layout's constructor and to the page's
      // fillTemplateParameters, so the values the page adds are in the map the layout was built
      // with.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartUI_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartUI");
      // The page's parent is the layout, and it gets no parameter map of its own.
      TemplateComponent templateComponent = new Issues_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page is pushed as the current component before it fills parameters and checks access,
      // since both run against the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // When the page denies access, null is returned instead of a component tree.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      // The layout is the root; the page renders inside it as its nested component.
      return layoutComponent;
    }
  }
}

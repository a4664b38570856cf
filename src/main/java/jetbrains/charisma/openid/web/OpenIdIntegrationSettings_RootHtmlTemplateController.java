/*
 * Serves the OpenIdIntegrationSettings page as a root controller: createAction returns an Action
 * whose createTemplateComponent assembles the component tree for a request. The page component is
 * wrapped in the SmartAdmin layout: the layout is created first with a parameter map, then the
 * page component is created with the layout as parent and set as the layout's nested component.
 * The page is pushed as the current component while it fills that map and checks access; a denied
 * check yields null, otherwise the layout is returned as the tree's root.
 */
package jetbrains.charisma.openid.web;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.smartadmin.admin2.SmartAdmin_LayoutComponent;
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

public class OpenIdIntegrationSettings_RootHtmlTemplateController extends RootTemplateController {
  public OpenIdIntegrationSettings_RootHtmlTemplateController() {
    super("OpenIdIntegrationSettings");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("OpenIdIntegrationSettings", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "OpenIdIntegrationSettings";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The same map is handed to the layout and then filled by the page component, so values the
      // page adds are visible to the layout.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new SmartAdmin_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("SmartAdmin");
      // The layout is passed as parent and the parameters as null, so the component builds its own
      // map through initTemplateParameters.
      TemplateComponent templateComponent = new OpenIdIntegrationSettings_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page must be the builder context's current component while it fills parameters and
      // checks access; it is popped again before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // Access is checked only after the parameters are filled, and a null result means the page
      // is not built.
      if (!(templateComponent.hasAccess(builderContext))) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }
  }
}

/*
 * Serves the AccessDenied page as a root template controller. createAction creates an Action for
 * the window. Action.createTemplateComponent builds an Error layout, nests the AccessDenied
 * component inside it, and lets that component fill the layout's parameter map. Anonymous requests
 * are allowed, so users who are not logged in reach the page too.
 */
package jetbrains.charisma.errors;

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

public class AccessDenied_RootHtmlTemplateController extends RootTemplateController {
  public AccessDenied_RootHtmlTemplateController() {
    super("AccessDenied");
  }

  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // idParameterValue is ignored; each Action starts with a null IdParameter.
    IdParameter idParameter = null;
    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("AccessDenied", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    @Override
    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "AccessDenied";
      // Only the first character is kept and uppercased, so "AccessDenied" becomes "A". That value
      // is what gets set as the current template name and as the nested component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The same map object is handed to the layout and, further down, to fillTemplateParameters.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new AccessDenied_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push must come before the fill, so that getCurrentTemplateComponent resolves to this
      // component during the fill. The pop restores the previous component on the builder context.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout, not the nested component, is returned, so rendering starts at the Error
      // layout.
      return layoutComponent;
    }

    @Override
    public boolean allowAnonymous() {
      return true;
    }
  }
}

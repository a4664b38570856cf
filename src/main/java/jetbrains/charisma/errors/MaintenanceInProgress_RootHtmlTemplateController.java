/*
 * Builds the component tree for the maintenance page on each request. createAction creates an
 * Action that carries no id parameter. The Action wraps a new page component inside an Error
 * layout and fills the shared parameter map while the page component is current on the builder
 * context. It then returns the layout as the root to render. Anonymous users are allowed, so the
 * page can be shown without a login.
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

public class MaintenanceInProgress_RootHtmlTemplateController extends RootTemplateController {

  public MaintenanceInProgress_RootHtmlTemplateController() {
    super("MaintenanceInProgress");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter is always null, so idParameterValue is ignored.
    IdParameter idParameter = null;
    return new MaintenanceInProgress_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("MaintenanceInProgress", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "MaintenanceInProgress";
      // Only the first character is kept and upper-cased, so "MaintenanceInProgress" becomes "M",
      // which is then the current template name and the component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout and the page component share one parameter map, so the page's layout parameters
      // reach the Error layout.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new MaintenanceInProgress_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The push and pop must enclose fillTemplateParameters, so that the page component is the
      // current one while parameters are filled and the builder context's stack stays balanced
      // afterwards.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout, not the page component, is returned as the root; the page is reached through
      // setNestedTemplateComponent.
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      // Returning true lets this page render for users who are not logged in.
      return true;
    }
  }
}

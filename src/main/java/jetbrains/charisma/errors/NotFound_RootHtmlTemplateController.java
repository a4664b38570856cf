/*
 * Builds the component tree for the 404 page on each request, in the same way as the maintenance
 * page. createAction returns an Action with no id parameter. The Action creates an Error layout
 * and nests a not-found page component inside it. It fills their shared parameter map while the
 * page component is current on the builder context, then returns the layout as the root to render.
 * Anonymous access is allowed.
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

public class NotFound_RootHtmlTemplateController extends RootTemplateController {

  public NotFound_RootHtmlTemplateController() {
    super("NotFound");
  }

  public ActionController createAction(String idParameterValue, String windowId) {
    // The id parameter is always null, so idParameterValue has no effect.
    IdParameter idParameter = null;
    return new NotFound_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("NotFound", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "NotFound";
      // Only the first character survives and is upper-cased: "NotFound" becomes "N", which is
      // used as the current template name and the page component's ref name.
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());
      // The layout gets the same map that the page fills below, so the page's title and root
      // classes reach the layout.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("Error");
      TemplateComponent templateComponent = new NotFound_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // The page component must be current on the builder context while it fills parameters; the
      // pop restores the context's previous state.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      // The layout is the root that gets rendered, with the page nested inside it.
      return layoutComponent;
    }

    public boolean allowAnonymous() {
      // Returning true lets visitors who are not logged in see the 404 page.
      return true;
    }
  }
}

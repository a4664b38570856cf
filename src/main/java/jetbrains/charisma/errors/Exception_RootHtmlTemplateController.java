/*
 * Registers the "Exception" root page and creates the per-request action that assembles it. The
 * action builds an Error layout component, nests an Exception_RootHtmlTemplateComponent inside it,
 * fills the page's parameters into the shared map, and returns the layout as the root of the tree.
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

public class Exception_RootHtmlTemplateController extends RootTemplateController {
  public Exception_RootHtmlTemplateController() {
    super("Exception");
  }

  /**
   * The id value is ignored; every action receives a null id parameter.
   */
  public ActionController createAction(String idParameterValue, String windowId) {
    IdParameter idParameter = null;

    return new Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Exception", windowId, actionFactory);
      setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext _builderContext) {
      String rootTemplateName = "Exception";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      _builderContext.setCurrentTemplateName(rootTemplateName);

      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      // The layout and the page share templateParameters, so values the page fills become visible
      // to the layout.
      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      _builderContext.setCurrentLayoutName("Error");

      // The page receives both the action and the layout as its parent, with null parameters.
      TemplateComponent templateComponent = new Exception_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);

      templateComponent.setRefName(rootTemplateName);
      // The page is current only while its parameters are filled. Its fillLayoutParameters casts
      // the current component to its own class.
      _builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, _builderContext);
      _builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

    @Override
    public boolean allowAnonymous() {
      return true;
    }
  }
}

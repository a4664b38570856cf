/*
 * Serves the "UnsupportedBrowser" page. createAction makes a new Action for each request. That
 * action builds a component tree in which the page's own template component is nested inside an
 * "Error" layout component, and the layout becomes the root that gets returned. The layout and the
 * template share a single parameter map, which is created empty and then filled by the template
 * component.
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

public class UnsupportedBrowser_RootHtmlTemplateController extends RootTemplateController {


  public UnsupportedBrowser_RootHtmlTemplateController() {
    super("UnsupportedBrowser");
  }


  @Override
  public ActionController createAction(String idParameterValue, String windowId) {
    // idParameterValue is not read, so every action built here carries a null id parameter.
    IdParameter idParameter = null;
    return new UnsupportedBrowser_RootHtmlTemplateController.Action(windowId, this, idParameter);
  }

  private static class Action extends TemplateActionController {

    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("UnsupportedBrowser", windowId, actionFactory);

      setIdParameter(idParameter);
    }

    @Override
    protected String[] getActionParameterNames() {
      // "returnTo" is the only request parameter this action declares.
      return new String[]{"returnTo"};
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "UnsupportedBrowser";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();

      builderContext.setCurrentTemplateName(rootTemplateName);

      // This same map object goes to the layout and is later filled by the template component, so
      // the layout sees whatever fillTemplateParameters writes into it.
      Map<String, Object> templateParameters = MapSequence.fromMap(new HashMap<String, Object>());

      LayoutComponent layoutComponent = new Error_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());

      // The layout name is set in the builder context before the nested template component is
      // created and filled.
      builderContext.setCurrentLayoutName("Error");

      TemplateComponent templateComponent = new UnsupportedBrowser_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      // The layout has to know its nested component before rendering, because the layout, not the
      // template, is what createTemplateComponent returns.
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);

      // Push and pop bracket the fill so that the template is the context's current component only
      // while its parameters are being computed.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();

      return layoutComponent;
    }

    /**
     * The page opens without a logged-in user.
     */
    public boolean allowAnonymous() {
      return true;
    }
  }

}

/*
 * Serves the Login page to anonymous visitors by building a Login page component nested inside the
 * LoggedOut layout. createTemplateComponent sets the builder context's current template and layout
 * names and links the layout and the page to each other. It fills the parameter map while the page
 * is pushed as the current component, then pops it and returns the layout as the root to render.
 */
package jetbrains.charisma.user;

import java.util.HashMap;
import java.util.Map;

import jetbrains.charisma.layouts.LoggedOut_LayoutComponent;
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

public class Login_RootHtmlTemplateController extends RootTemplateController {
  public Login_RootHtmlTemplateController() {
    super("Login");
  }

  public ActionController createAction(String idParameter, String windowId) {
    // No id parameter is parsed for this page, and the incoming idParameter string is not used.
    IdParameter idParameterObj = null;
    return new Login_RootHtmlTemplateController.Action(windowId, this, idParameterObj);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("Login", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "Login";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      // The map starts empty here. The layout constructor receives this map before
      // fillTemplateParameters adds the page's values to it.
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("LoggedOut");
      TemplateComponent templateComponent = new Login_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      // Parameters are filled while the page is the current component. This push is matched by the
      // pop below before the layout is returned.
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    protected String[] getActionParameterNames() {
      return new String[]{"username", "bookmarklet"};
    }

    public boolean allowAnonymous() {
      return true;
    }
  }

}

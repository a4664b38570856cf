/*
 * Serves the RegisterUserForm page to anonymous visitors inside the LoggedOut layout and accepts
 * an optional user action parameter. createTemplateComponent wires the layout and the page
 * component to each other. It fills the parameter map with the page pushed as the current
 * component in the builder context, then asks the page whether access is granted. Only after that
 * check does it pop the page and return the layout as the root to render.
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

public class RegisterUserForm_RootHtmlTemplateController extends RootTemplateController {
  public RegisterUserForm_RootHtmlTemplateController() {
    super("RegisterUserForm");
  }

  public ActionController createAction(String idParameter, String windowId) {
    // The idParameter string is ignored, so this page is built with no id parameter.
    IdParameter idParameterObj = null;
    return new RegisterUserForm_RootHtmlTemplateController.Action(windowId, this, idParameterObj);
  }

  private static class Action extends TemplateActionController {
    public Action(String windowId, ActionFactory actionFactory, IdParameter idParameter) {
      super("RegisterUserForm", windowId, actionFactory);
      this.setIdParameter(idParameter);
    }

    public TemplateComponent createTemplateComponent(TBuilderContext builderContext) {
      String rootTemplateName = "RegisterUserForm";
      rootTemplateName = StringUtils.substring(rootTemplateName, 0, 1).toUpperCase();
      builderContext.setCurrentTemplateName(rootTemplateName);
      Map<String, Object> templateParameters = MapSequence.<String, Object>fromMap(new HashMap<String, Object>());
      LayoutComponent layoutComponent = new LoggedOut_LayoutComponent(this, templateParameters);
      layoutComponent.setRefName(layoutComponent.getTemplateName());
      builderContext.setCurrentLayoutName("LoggedOut");
      TemplateComponent templateComponent = new RegisterUserForm_RootHtmlTemplateComponent(this, layoutComponent, rootTemplateName, null);
      layoutComponent.setNestedTemplateComponent(templateComponent);
      templateComponent.setRefName(rootTemplateName);
      builderContext.pushCurrentTemplateComponent(templateComponent);
      templateComponent.fillTemplateParameters(templateParameters, builderContext);
      // The access check runs after fillTemplateParameters, so it sees the filled parameters. When
      // access is refused, null is returned in place of the layout, and the caller receives no
      // component at all.
      if (!templateComponent.hasAccess(builderContext)) {
        return null;
      }
      builderContext.popCurrentTemplateComponent();
      return layoutComponent;
    }

    /**
     * Only user is declared here, unlike the Login page, which takes the username and bookmarklet
     * pair.
     */
    protected String[] getActionParameterNames() {
      return new String[]{"user"};
    }

    public boolean allowAnonymous() {
      return true;
    }
  }

}
